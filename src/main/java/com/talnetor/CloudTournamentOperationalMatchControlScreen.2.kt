package com.talnetor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

@Composable
fun CloudTournamentOperationalMatchControlScreen(db: FirebaseFirestore, auth: FirebaseAuth, onBack: () -> Unit, tournamentsGender: String?, title: String = "PRNG TOURNAMENT CONTROL") {
    val directoryRepository = remember(db, auth) {
        CloudTournamentMatchControlRepository(db = db, auth = auth)
    }
    val operationalRepository = remember(db, auth) {
        CloudTournamentOperationalRepository(db = db, auth = auth)
    }
    val tableSchedulerRepository = remember(db, auth) {
        CloudTournamentTableSchedulerRepository(db = db, auth = auth)
    }
    // Rebuilt only when either repository is rebuilt, which happens when db or auth changes.
    val matchLifecycleCoordinator = remember(operationalRepository, tableSchedulerRepository) {
        CloudTournamentMatchLifecycleCoordinator(operationalRepository, tableSchedulerRepository)
    }

    val directoryState = remember {
        mutableStateOf(CloudDirectedTournamentState())
    }
    val selectedTournamentId = remember {
        mutableStateOf("")
    }
    val operationalState = remember {
        mutableStateOf(CloudTournamentState())
    }
    val writingMatchId = remember {
        mutableStateOf<String?>(null)
    }
    val message = remember {
        mutableStateOf("Open a hosted tournament.")
    }
    val pendingMatchCapsuleSeed = remember {
        mutableStateOf<MatchCapsuleOfficialResultSeed?>(null)
    }

    DisposableEffect(directoryRepository) {
        val registration = directoryRepository.observeDirectedTournaments { state ->
            updateDirectoryState(directoryState, state)
        }
        // Stops the directory listener when this screen leaves composition.
        onDispose { registration() }
    }

    // Keyed on the selected id, so switching tournaments disposes the old listener before the new
    // one starts.
    DisposableEffect(operationalRepository, selectedTournamentId.value) {
        val tournamentId = readSelectedTournamentId(selectedTournamentId)
        var registration: (() -> Unit)? = null
        // With no tournament selected, show an empty state that is not loading rather than waiting
        // forever.
        if (tournamentId == null) {
            setOperationalState(operationalState, CloudTournamentState(isLoading = false))
        } else {
            setOperationalState(operationalState, CloudTournamentState(isLoading = true))
            registration = operationalRepository.observeOperationalTournament(tournamentId) { state ->
                setOperationalState(operationalState, state)
            }
        }
        // registration stays null when nothing was observed.
        onDispose { registration?.invoke() }
    }

    // Saves a score/status change unless another write is in flight or the match is already complete.
    fun saveMatch(
        match: CloudTournamentMatch,
        playerOneScore: Int = match.playerOneScore,
        playerTwoScore: Int = match.playerTwoScore,
        status: CloudTournamentMatchStatus = match.status,
        successMessage: String
    ) {
        val tournamentId = readSelectedTournamentId(selectedTournamentId) ?: return
        // Only one write at a time across every match; writingMatchId is cleared only in the
        // result callbacks.
        if (readWritingMatchId(writingMatchId) != null || match.status == CloudTournamentMatchStatus.COMPLETE) return
        setWritingMatchId(writingMatchId, match.matchId)
        setMessage(message, "SAVING ${match.matchId}…")
        val input = CloudTournamentScorekeeper.toInput(match, playerOneScore, playerTwoScore, status)
        if (status == CloudTournamentMatchStatus.COMPLETE) {
            // Drop any seed left from an earlier completion, so the result message cannot report a
            // capsule identity this save did not produce.
            setPendingMatchCapsuleSeed(pendingMatchCapsuleSeed, null)
        }

        matchLifecycleCoordinator.save(
            tournamentId = tournamentId,
            matchId = match.matchId,
            requestedStatus = status,
            input = input,
            onCompletionSeed = { seed ->
                setPendingMatchCapsuleSeed(pendingMatchCapsuleSeed, seed)
            },
            onResult = { result ->
                setWritingMatchId(writingMatchId, null)
                setMessage(
                    message,
                    when {
                        // A competitive error replaces the success text and any timeline warning.
                        result.competitiveError != null -> result.competitiveError
                        status == CloudTournamentMatchStatus.COMPLETE -> {
                            // The seed was cleared before this save began, so a non-null value
                            // here can only have come from this save's onCompletionSeed.
                            val capsuleReceipt = if (readPendingMatchCapsuleSeed(pendingMatchCapsuleSeed) != null) {
                                " • MATCH CAPSULE IDENTITY READY"
                            } else {
                                " • MATCH CAPSULE HANDOFF NOT CONFIRMED"
                            }
                            "$successMessage$capsuleReceipt" +
                                (result.timelineWarning?.let { warning -> " • TIMELINE WARNING: $warning" } ?: "")
                        }
                        else -> successMessage + (result.timelineWarning?.let { warning -> " • TIMELINE WARNING: $warning" } ?: "")
                    }
                )
            }
        )
    }

    // Assigns a waiting match to a table unless another write is in flight.
    fun assignTable(match: CloudTournamentMatch, tableName: String) {
        val tournamentId = readSelectedTournamentId(selectedTournamentId) ?: return
        // Only WAITING matches can take a table.
        if (readWritingMatchId(writingMatchId) != null || match.status != CloudTournamentMatchStatus.WAITING) return
        setWritingMatchId(writingMatchId, match.matchId)
        // Locale.ROOT keeps uppercasing the same under every device locale, e.g. " t3 " shows as
        // "T3". The final message uses canonicalLabel instead.
        setMessage(message, "ASSIGNING ${match.matchId} TO TABLE ${tableName.trim().uppercase(Locale.ROOT)}…")
        tableSchedulerRepository.assignTable(
            tournamentId = tournamentId,
            matchId = match.matchId,
            tableName = tableName
        ) { error ->
            setWritingMatchId(writingMatchId, null)
            setMessage(
                message,
                error ?: "${match.matchId} READY • TABLE ${CloudTournamentTableReservationContract.canonicalLabel(tableName)}"
            )
        }
    }

}
