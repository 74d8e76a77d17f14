/*
 * Renders the scrollable body of the match control screen from caller-owned MutableState holders,
 * showing a tournament picker while no tournament id is selected and the operational workspace
 * once one is. Picking a tournament stores its id and title in both the screen state and top-level
 * active-tournament variables. Seven workspace actions hand the match and the same state holders
 * to matchLifecycleCoordinator.playMatchInCapsuleMode. Table assignment instead calls
 * tableSchedulerRepository directly and turns the outcome into the status message. A non-null
 * writingMatchId disables both navigation buttons.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Unit

/**
 * Screen palette: OpsBorder outlines both OutlinedButtons, and OpsMuted is internal rather than
 * private, so other files in the module can read it.
 */
private val OpsBorder = Color(0xFF294033)
private val OpsGreen = Color(0xFF49E58B)
private val OpsText = Color(0xFFF5F8F6)
internal val OpsMuted = Color(0xFFA6B3AA)

// Scrollable content of the operational match control screen: headings, the picker or workspace
// for the selected tournament, the status message and the back button.
@Composable
fun CloudTournamentOperationalMatchControlColumn(
    selectedTournamentId: MutableState<String?>,
    message: MutableState<String?>,
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    tableSchedulerRepository: CloudTournamentTableSchedulerRepository,
    onBack: () -> Unit,
    directoryState: MutableState<CloudDirectedTournamentState>,
    pendingMatchCapsuleSeed: MutableState<CloudTournamentMatchCapsuleSeed?>,
    operationalState: MutableState<CloudTournamentState>,
    writingMatchId: MutableState<String?>,
) {
    // verticalScroll comes before the inset and content padding, so that padding is applied inside
    // the scrolling content and moves with it. spacedBy(14.dp) puts a fixed gap between every
    // child, including the message and the buttons.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "MATCH CONTROL", color = OpsText, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text(text = "TABLE-SCALE LIVE CONTROL", color = OpsGreen, fontSize = 17.sp, fontWeight = FontWeight.Black)
        Text(
            text = "This screen intentionally loads only table-ready matches, active matches and a small recent-results window. Future bracket matches stay out of the phone until they are assigned a physical table.",
            color = OpsMuted,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 23.sp,
        )
        // Reading selectedTournamentId.value here makes the column recompose when it changes.
        // Setting it in onSelect swaps the picker for the workspace, and clearing it in the reset
        // button swaps them back.
        if (selectedTournamentId.value == null) {
            // onSelect clears the pending capsule seed and the message so that nothing left over
            // from an earlier tournament carries into the new one.
            OperationalTournamentPicker(
                state = directoryState.value,
                onSelect = { tournament ->
                    selectedTournamentId.value = tournament.tournamentId
                    activeCloudTournamentId = tournament.tournamentId
                    activeCloudTournamentName = tournament.title
                    pendingMatchCapsuleSeed.value = null
                    message.value = null
                },
            )
        } else {
            // The workspace gets plain values for display, while each callback closes over the
            // MutableState holders themselves. This lets later writes reach the shared state after
            // this composition has ended.
            OperationalTournamentWorkspace(
                state = operationalState.value,
                writingMatchId = writingMatchId.value,
                onPlay = { match ->
                    matchLifecycleCoordinator.playMatchInCapsuleMode(
                        match = match,
                        tournamentId = selectedTournamentId,
                        writingMatchId = writingMatchId,
                        message = message,
                        pendingMatchCapsuleSeed = pendingMatchCapsuleSeed,
                    )
                },
                onContinueResult = { match ->
                    matchLifecycleCoordinator.playMatchInCapsuleMode(
                        match = match,
                        tournamentId = selectedTournamentId,
                        writingMatchId = writingMatchId,
                        message = message,
                        pendingMatchCapsuleSeed = pendingMatchCapsuleSeed,
                    )
                },
                onManualWinner = { match ->
                    matchLifecycleCoordinator.playMatchInCapsuleMode(
                        match = match,
                        tournamentId = selectedTournamentId,
                        writingMatchId = writingMatchId,
                        message = message,
                        pendingMatchCapsuleSeed = pendingMatchCapsuleSeed,
                    )
                },
                onFreeForm = { match ->
                    matchLifecycleCoordinator.playMatchInCapsuleMode(
                        match = match,
                        tournamentId = selectedTournamentId,
                        writingMatchId = writingMatchId,
                        message = message,
                        pendingMatchCapsuleSeed = pendingMatchCapsuleSeed,
                    )
                },
                onEnterLineUp = { match ->
                    matchLifecycleCoordinator.playMatchInCapsuleMode(
                        match = match,
                        tournamentId = selectedTournamentId,
                        writingMatchId = writingMatchId,
                        message = message,
                        pendingMatchCapsuleSeed = pendingMatchCapsuleSeed,
                    )
                },
                onReopen = { match ->
                    matchLifecycleCoordinator.playMatchInCapsuleMode(
                        match = match,
                        tournamentId = selectedTournamentId,
                        writingMatchId = writingMatchId,
                        message = message,
                        pendingMatchCapsuleSeed = pendingMatchCapsuleSeed,
                    )
                },
                onCancel = { match ->
                    matchLifecycleCoordinator.playMatchInCapsuleMode(
                        match = match,
                        tournamentId = selectedTournamentId,
                        writingMatchId = writingMatchId,
                        message = message,
                        pendingMatchCapsuleSeed = pendingMatchCapsuleSeed,
                    )
                },
                onAssignTable = { match, tableName ->
                    val tournamentIdForTable = selectedTournamentId.value
                    if (tournamentIdForTable.isNullOrBlank()) {
                        // The id is read again when the callback runs, not taken from composition
                        // time. isNullOrBlank rejects an empty or whitespace-only id as well as
                        // null, and in that case no repository call is made.
                        message.value = "Select a tournament first."
                    } else {
                        // The id of the match being written is stored before the repository call,
                        // and writingMatchId is what the enabled flags of both navigation buttons
                        // depend on.
                        writingMatchId.value = match.matchId
                        // On success the message becomes the match type label plus the table name,
                        // for example a label "Final" and table "Table 3" give "Final assigned to
                        // Table 3.". On failure it becomes the exception's message, or the fixed
                        // retry text when that message is null.
                        message.value = runCatching {
                            tableSchedulerRepository.assignMatchToTable(
                                tournamentId = tournamentIdForTable,
                                matchId = match.matchId,
                                tableName = tableName,
                            )
                            "${match.matchTypeLabel()} assigned to $tableName."
                        }.getOrElse { throwable ->
                            throwable.message ?: "Table assignment failed. Please try again."
                        }
                        // runCatching catches every Throwable from the assignment, so this reset
                        // always runs, on failure as well as on success.
                        writingMatchId.value = null
                    }
                },
            )
            // Returns to the picker. It clears the selection and replaces operationalState with a
            // fresh default CloudTournamentState. It hides the quiz overlay, drops the active
            // capsule id and premium quiz access, restores the "Home"/"Away" team names and sets
            // the game type to STRAIGHT_POOL. It is disabled while writingMatchId is non-null.
            OutlinedButton(
                onClick = {
                    selectedTournamentId.value = null
                    operationalState.value = CloudTournamentState()
                    pendingMatchCapsuleSeed.value = null
                    cloudTournamentQuizOverlayVisible = false
                    activeCloudTournamentMatchCapsuleId = null
                    activeCloudTournamentPremiumquizAccessEnabled = false
                    activeCloudTournamentTeams = listOf("Home", "Away")
                    selectedCloudMatchGameType = MatchGameType.STRAIGHT_POOL.name
                    message.value = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                enabled = writingMatchId.value == null,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, OpsBorder),
            ) {
                Text("Choose another tournament", fontWeight = FontWeight.Black)
            }
        }
        // Placed after the if/else, so the status message shows under both the picker and the
        // workspace. It reflects whichever callback wrote message most recently.
        OperationalMessage(message = message.value)
        // Navigation away is handed to the caller's onBack. Like the tournament reset button, it
        // is enabled only while writingMatchId is null.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            enabled = writingMatchId.value == null,
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, OpsBorder),
        ) {
            Text("Back to tournament list", fontWeight = FontWeight.Black)
        }
    }
}
