package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun CloudTournamentOperationalMatchControlScreen(onBack: () -> Unit) {
    // Remembered so recomposition reuses one instance; they are rebuilt after recreation.
    val annotatedRepository = remember { CloudTournamentMatchControlRepository() }
    val operationalRepository = remember { CloudTournamentOperationalRepository() }
    val coordinator = remember { CloudTournamentMatchLifecycleCoordinator() }
    val schedulerRepository = remember { CloudTournamentTableSchedulerRepository() }
    val directoryState = remember { mutableStateOf(CloudDirectedTournamentState()) }
    // Saveable, so the selection and message survive activity recreation; the other states reset,
    // and the keyed effect below reruns for a restored id.
    val selectedTournamentId = rememberSaveable { mutableStateOf<String?>(null) }
    // Starts not loading because nothing is selected yet, so nothing is fetched.
    val operationalState = remember { mutableStateOf(CloudTournamentState(isLoading = false)) }
    val writingMatchId = remember { mutableStateOf<String?>(null) }
    val pendingMatchCapsuleSeed = remember { mutableStateOf<MatchCapsuleOfficialResultSeed?>(null) }
    val message = rememberSaveable { mutableStateOf("Choose a tournament to open bounded Match Control.") }

    // Back first leaves the selected tournament; only without a selection does it leave the screen.
    BackHandler {
        if (readSelectedTournamentId(selectedTournamentId) == null) {
            onBack()
        } else {
            writeSelectedTournamentId(selectedTournamentId, null)
            // Reset to a non-loading empty state so the old tournament's data does not show once
            // the selection is cleared.
            writeOperationalState(operationalState, CloudTournamentState(isLoading = false))
            // Drop any pending seed so it cannot carry over to the next tournament chosen.
            writePendingSeed(pendingMatchCapsuleSeed, null)
            // Same text as the initial message, so the screen looks as it did on first open.
            writeMessage(message, "Choose a tournament to open bounded Match Control.")
        }
    }

    // Keyed only on a remembered repository, so this runs once while the screen stays composed.
    DisposableEffect(annotatedRepository) { directoryEffect(annotatedRepository, directoryState, this) }
    // Keyed on the selected id, so changing or clearing the selection disposes the previous
    // tournament's effect before a new one starts.
    DisposableEffect(operationalRepository, readSelectedTournamentId(selectedTournamentId)) {
        operationalEffect(operationalRepository, selectedTournamentId, operationalState, this)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = OpsBackground) {
        matchControlContent(selectedTournamentId, message, coordinator, schedulerRepository, onBack, directoryState, pendingMatchCapsuleSeed, operationalState, writingMatchId)
    }
}

private fun readDirectoryState(state: MutableState<CloudDirectedTournamentState>): CloudDirectedTournamentState =
    state.value

private fun writeDirectoryState(state: MutableState<CloudDirectedTournamentState>, value: CloudDirectedTournamentState) {
    state.value = value
}

private fun readSelectedTournamentId(state: MutableState<String?>): String? = state.value

private fun writeSelectedTournamentId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readOperationalState(state: MutableState<CloudTournamentState>): CloudTournamentState =
    state.value

private fun writeOperationalState(state: MutableState<CloudTournamentState>, value: CloudTournamentState) {
    state.value = value
}

private fun readWritingMatchId(state: MutableState<String?>): String? = state.value

private fun writeWritingMatchId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readPendingSeed(state: MutableState<MatchCapsuleOfficialResultSeed?>): MatchCapsuleOfficialResultSeed? =
    state.value

private fun writePendingSeed(
    state: MutableState<MatchCapsuleOfficialResultSeed?>,
    value: MatchCapsuleOfficialResultSeed?,
) {
    state.value = value
}

private fun readMessage(state: MutableState<String>): String = state.value

private fun writeMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private val OpsBackground = Color(0xFF050806)
private val OpsPanel = Color(0xFF101713)
private val OpsRaised = Color(0xFF162019)
private val OpsBorder = Color(0xFF294033)
private val OpsGreen = Color(0xFF49E58B)
private val OpsGold = Color(0xFFFFC857)
private val OpsBlue = Color(0xFF61B8FF)
private val OpsRed = Color(0xFFFF5964)
private val OpsText = Color(0xFFF5F8F6)
private val OpsMuted = Color(0xFFA6B3AA)
