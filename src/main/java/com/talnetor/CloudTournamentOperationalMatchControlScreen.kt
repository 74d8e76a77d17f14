/*
 * Runs a phone screen for scoring and table-assigning matches in one directed tournament, over
 * state holders created once in the root composable and passed down by reference. A directory
 * listener fills a tournament picker. Choosing a tournament sets the saved selection, and an
 * effect keyed on that id subscribes to the tournament's operational matches. Each match card's
 * buttons route through top-level action functions into saveMatch or assignTable. A single
 * writingMatchId is shared by every card and both navigation buttons: each write sets it before
 * calling the backend and clears it only in the completion callback, so only one write runs at a
 * time.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun CloudTournamentOperationalMatchControlScreen(onBack: () -> Unit) {
    // Each repository and the coordinator is created once per composition and reused across
    // recompositions. Because the directory effect is keyed on this instance, the directory
    // listener is not restarted on recomposition.
    val annotatedRepository = remember { CloudTournamentMatchControlRepository() }
    val operationalRepository = remember { CloudTournamentOperationalRepository() }
    val coordinator = remember { CloudTournamentMatchLifecycleCoordinator() }
    val schedulerRepository = remember { CloudTournamentTableSchedulerRepository() }
    val directoryState = remember { mutableStateOf(CloudDirectedTournamentState()) }
    // rememberSaveable keeps the selection across configuration changes. When it is restored, the
    // operational effect is keyed on the id and subscribes again, so the match list is reloaded
    // rather than restored.
    val selectedTournamentId = rememberSaveable { mutableStateOf<String?>(null) }
    // Starts as not loading, which matches the no-selection branch of operationalEffect until a
    // tournament is chosen.
    val operationalState = remember { mutableStateOf(CloudTournamentState(loading = false)) }
    // Holds the id of the one match whose write is in flight, or null. It is plain remember, so it
    // resets to null when the screen is recreated.
    val writingMatchId = remember { mutableStateOf<String?>(null) }
    // Set only by the coordinator's onMatchCapsuleSeed callback and cleared on every tournament
    // change and before each finalizing save. The completion message reads it to report the
    // capsule handoff.
    val pendingMatchCapsuleSeed = remember { mutableStateOf<MatchCapsuleOfficialResultSeed?>(null) }
    // The status line shown under the picker or workspace. It is saveable, so the last outcome
    // text survives rotation.
    val message = rememberSaveable { mutableStateOf("Choose a tournament to open bounded Match Control.") }

    // Back first leaves the selected tournament; only without a selection does it leave the screen.
    BackHandler {
        if (readSelectedTournamentId(selectedTournamentId) == null) {
            onBack()
        } else {
            // These four resets mirror CloudTournamentOperationalMatchControlScreenClose step for
            // step, so a change to one should be copied to the other.
            writeSelectedTournamentId(selectedTournamentId, null)
            // This clears the old tournament's matches at once. Otherwise the previous list would
            // show until the effect restarts, and the effect's own no-selection branch writes the
            // same empty state again.
            writeOperationalState(operationalState, CloudTournamentState(loading = false))
            writePendingSeed(pendingMatchCapsuleSeed, null)
            writeMessage(message, "Choose a tournament to open bounded Match Control.")
        }
    }

    // Keyed only on the repository, so the directory subscription lives for the whole screen and
    // does not follow the selection.
    DisposableEffect(annotatedRepository) { directoryEffect(annotatedRepository, directoryState, this) }
    // Keyed on the current selected id value. When it changes, Compose runs the previous effect's
    // dispose first, ending the old tournament's listener, and then subscribes to the new one. A
    // null id goes down the no-selection branch.
    DisposableEffect(operationalRepository, readSelectedTournamentId(selectedTournamentId)) {
        operationalEffect(operationalRepository, selectedTournamentId, operationalState, this)
    }

    // The surface paints the screen background behind the scrolling content.
    Surface(modifier = Modifier.fillMaxSize(), color = OpsBackground) {
        matchControlContent(selectedTournamentId, message, coordinator, schedulerRepository, onBack, directoryState, pendingMatchCapsuleSeed, operationalState, writingMatchId)
    }
}

/**
 * Listens to the directed tournaments while the screen is composed; disposing removes the listener.
 */
private fun directoryEffect(
    repository: CloudTournamentMatchControlRepository,
    directoryState: MutableState<CloudDirectedTournamentState>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // observeDirectedTournaments hands back a function. Invoking it, as the dispose result below
    // does, ends the listening. Each pushed state replaces the whole directory state.
    val registration = repository.observeDirectedTournaments { state ->
        writeDirectoryState(directoryState, state)
    }
    // The dispose object wraps the unregister call, so leaving the composition stops directory
    // updates.
    return CloudTournamentOperationalMatchControlDirectoryDispose { registration() }
}

/**
 * Listens to the selected tournament's operational matches. With no selection it shows an empty
 * state that is not loading, rather than waiting forever, and has nothing to clean up.
 */
private fun operationalEffect(
    repository: CloudTournamentOperationalRepository,
    selectedTournamentId: MutableState<String?>,
    operationalState: MutableState<CloudTournamentState>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The id is read from the holder when the effect starts. Because the effect is keyed on this
    // same value, the id cannot change under a running subscription.
    val tournamentId = readSelectedTournamentId(selectedTournamentId)
    if (tournamentId == null) {
        writeOperationalState(operationalState, CloudTournamentState(loading = false))
        return CloudTournamentOperationalMatchControlNoSelectionDispose()
    }
    // Loading is set before subscribing, so the workspace shows its spinner until the first
    // callback delivers a real state.
    writeOperationalState(operationalState, CloudTournamentState(loading = true))
    // Every pushed state, including errors, replaces the operational state wholesale. Loading
    // therefore ends only when the repository sends a state that is not loading.
    val registration = repository.observeOperationalTournament(tournamentId) { state ->
        writeOperationalState(operationalState, state)
    }
    // Disposing calls the unregister function, so switching tournaments never leaves two
    // operational listeners writing into the same holder.
    return CloudTournamentOperationalMatchControlTournamentDispose { registration() }
}

// Scrollable content of the operational match control screen: headings, the picker or workspace
// for the selected tournament, the status message and the back button.
@Composable
private fun matchControlContent(
    selectedTournamentId: MutableState<String?>,
    message: MutableState<String>,
    coordinator: CloudTournamentMatchLifecycleCoordinator,
    schedulerRepository: CloudTournamentTableSchedulerRepository,
    onBack: () -> Unit,
    directoryState: MutableState<CloudDirectedTournamentState>,
    pendingMatchCapsuleSeed: MutableState<MatchCapsuleOfficialResultSeed?>,
    operationalState: MutableState<CloudTournamentState>,
    writingMatchId: MutableState<String?>,
) {
    // The whole screen is a single scrolling column, so every match card in state.matches is
    // composed at once rather than lazily.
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
        // The selection decides the mode: with no id the picker shows, and with an id the
        // workspace and the switch button show.
        if (readSelectedTournamentId(selectedTournamentId) == null) {
            OperationalTournamentPicker(
                state = readDirectoryState(directoryState),
                onSelect = { tournament ->
                    CloudTournamentOperationalMatchControlScreenOpenTournament(
                        selectedTournamentId, pendingMatchCapsuleSeed, message, tournament
                    )
                },
            )
        } else {
            // Each callback captures the state holders themselves, not their values. When a button
            // is pressed, the action reads the current selection and lock rather than those from
            // when the lambda was built.
            OperationalTournamentWorkspace(
                state = readOperationalState(operationalState),
                writingMatchId = readWritingMatchId(writingMatchId),
                onStart = { match ->
                    CloudTournamentOperationalMatchControlScreenGoLive(
                        coordinator, selectedTournamentId, writingMatchId, message, pendingMatchCapsuleSeed, match
                    )
                },
                onPlayerOnePlus = { match ->
                    CloudTournamentOperationalMatchControlScreenIncrementPlayerOne(
                        coordinator, selectedTournamentId, writingMatchId, message, pendingMatchCapsuleSeed, match
                    )
                },
                onPlayerOneMinus = { match ->
                    CloudTournamentOperationalMatchControlScreenDecrementPlayerOne(
                        coordinator, selectedTournamentId, writingMatchId, message, pendingMatchCapsuleSeed, match
                    )
                },
                onPlayerTwoPlus = { match ->
                    CloudTournamentOperationalMatchControlScreenIncrementPlayerTwo(
                        coordinator, selectedTournamentId, writingMatchId, message, pendingMatchCapsuleSeed, match
                    )
                },
                onPlayerTwoMinus = { match ->
                    CloudTournamentOperationalMatchControlScreenDecrementPlayerTwo(
                        coordinator, selectedTournamentId, writingMatchId, message, pendingMatchCapsuleSeed, match
                    )
                },
                onPauseResume = { match ->
                    CloudTournamentOperationalMatchControlScreenTogglePause(
                        coordinator, selectedTournamentId, writingMatchId, message, pendingMatchCapsuleSeed, match
                    )
                },
                onFinalize = { match ->
                    CloudTournamentOperationalMatchControlScreenFinalize(
                        message, coordinator, selectedTournamentId, writingMatchId, pendingMatchCapsuleSeed, match
                    )
                },
                onAssignTable = { match, tableName ->
                    CloudTournamentOperationalMatchControlScreenAssignTable(
                        schedulerRepository, selectedTournamentId, writingMatchId, message, match, tableName
                    )
                },
            )
            // It is disabled while any match write is in flight, so the selection cannot change
            // under a save whose callback will still write the lock and message.
            OutlinedButton(
                onClick = {
                    CloudTournamentOperationalMatchControlScreenClose(
                        selectedTournamentId, operationalState, pendingMatchCapsuleSeed, message
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                enabled = readWritingMatchId(writingMatchId) == null,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, OpsBorder),
            ) {
                Text("Choose another tournament", fontWeight = FontWeight.Black)
            }
        }
        // The message is shown below both the picker and the workspace.
        OperationalMessage(readMessage(message))
        // Leaving is blocked while a match write is in progress, the same rule as the
        // tournament-switch button.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            enabled = readWritingMatchId(writingMatchId) == null,
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, OpsBorder),
        ) {
            Text("Back to tournament list", fontWeight = FontWeight.Black)
        }
    }
}

// Saves a score/status change unless another write is in flight or the match is already complete.
// The receiver holds the selected tournament id.
private fun MutableState<String?>.saveMatch(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch,
    playerOneScore: Int = match.playerOneScore,
    playerTwoScore: Int = match.playerTwoScore,
    status: CloudTournamentMatchStatus = match.status,
    message: String,
) {
    // Without a selected tournament the call does nothing and leaves no message.
    val tournamentId = readSelectedTournamentId(this) ?: return
    // Only one write at a time across every match; writingMatchId is cleared only in the result
    // callback.
    if (readWritingMatchId(writingMatchIdDelegate) != null || match.status == CloudTournamentMatchStatus.COMPLETE) return
    // The lock is taken before the asynchronous save starts. The card whose matchId equals this
    // value shows SAVING, and every other card is blocked.
    writeWritingMatchId(writingMatchIdDelegate, match.matchId)
    // This interim text is replaced by the onComplete message.
    writeMessage(messageDelegate, "SAVING ${match.matchId}…")
    // Score and status arguments fall back to the match's own values through the parameter
    // defaults. A status-only change such as go-live therefore sends the scores the card rendered.
    val input = CloudTournamentScorekeeper.toInput(match, playerOneScore, playerTwoScore, status)
    // Only a finalizing save clears the seed. Score and pause saves leave any earlier seed in
    // place.
    if (status == CloudTournamentMatchStatus.COMPLETE) {
        writePendingSeed(pendingMatchCapsuleSeedDelegate, null)
    }
    // The coordinator reports through two callbacks. onMatchCapsuleSeed may deliver a seed, and
    // onComplete always ends the write by releasing the lock and setting the outcome message.
    matchLifecycleCoordinator.save(
        tournamentId = tournamentId,
        matchId = match.matchId,
        targetStatus = status,
        input = input,
        onMatchCapsuleSeed = { seed ->
            writePendingSeed(pendingMatchCapsuleSeedDelegate, seed)
        },
        onComplete = { result ->
            writeWritingMatchId(writingMatchIdDelegate, null)
            writeMessage(
                messageDelegate,
                when {
                    // A competitive error replaces the whole message, including any timeline
                    // warning.
                    result.competitiveError != null -> result.competitiveError
                    // Example: finalising a 7-5 match where a seed arrived and the warning is
                    // "late" gives "FINAL RESULT SAVED • 7-5 • MATCH CAPSULE IDENTITY READY •
                    // TIMELINE WARNING: late". The receipt reads READY only if onMatchCapsuleSeed
                    // ran before onComplete.
                    status == CloudTournamentMatchStatus.COMPLETE -> {
                        // The seed was cleared before this save began, so a non-null value here
                        // can only have come from this save's onMatchCapsuleSeed.
                        val capsuleReceipt = if (readPendingSeed(pendingMatchCapsuleSeedDelegate) != null) {
                            " • MATCH CAPSULE IDENTITY READY"
                        } else {
                            " • MATCH CAPSULE HANDOFF NOT CONFIRMED"
                        }
                        "$message$capsuleReceipt" +
                            (result.timelineWarning?.let { warning -> " • TIMELINE WARNING: $warning" } ?: "")
                    }
                    else -> message + (result.timelineWarning?.let { warning -> " • TIMELINE WARNING: $warning" } ?: "")
                }
            )
        }
    )
}

// Assigns a waiting match to a table unless another write is in flight. The receiver holds the
// selected tournament id.
private fun MutableState<String?>.assignTable(
    tableSchedulerRepository: CloudTournamentTableSchedulerRepository,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    match: CloudTournamentMatch,
    tableName: String,
) {
    // As with saveMatch, nothing happens without a selected tournament.
    val tournamentId = readSelectedTournamentId(this) ?: return
    // Only WAITING matches can be assigned, and the same single-write lock as score saves applies.
    // A busy lock or another status returns silently.
    if (readWritingMatchId(writingMatchIdDelegate) != null || match.status != CloudTournamentMatchStatus.WAITING) return
    writeWritingMatchId(writingMatchIdDelegate, match.matchId)
    // The interim text trims and upper-cases the name with Locale.ROOT so casing does not depend
    // on the device language. " t3 " displays as "TABLE T3", while the repository receives the
    // raw, untrimmed tableName.
    writeMessage(messageDelegate, "ASSIGNING ${match.matchId} TO TABLE ${tableName.trim().uppercase(Locale.ROOT)}…")
    tableSchedulerRepository.assignTable(
        tournamentId = tournamentId,
        matchId = match.matchId,
        tableName = tableName
    ) { error ->
        writeWritingMatchId(writingMatchIdDelegate, null)
        // A non-null error string becomes the message. On success the label comes from
        // canonicalLabel, which may differ from the trimmed, upper-cased interim text.
        writeMessage(
            messageDelegate,
            error ?: "${match.matchId} READY • TABLE ${CloudTournamentTableReservationContract.canonicalLabel(tableName)}"
        )
    }
}

/**
 * This and the following helpers are one-line reads and writes of .value. When a read happens
 * during composition, it subscribes that composable to the holder, so a write triggers
 * recomposition.
 */
private fun readDirectoryState(state: MutableState<CloudDirectedTournamentState>): CloudDirectedTournamentState =
    state.value

private fun writeDirectoryState(state: MutableState<CloudDirectedTournamentState>, value: CloudDirectedTournamentState) {
    state.value = value
}

/**
 * This read is also the operational effect's key and the picker/workspace branch condition, so
 * writing null here alone switches the screen back to the picker.
 */
private fun readSelectedTournamentId(state: MutableState<String?>): String? = state.value

private fun writeSelectedTournamentId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readOperationalState(state: MutableState<CloudTournamentState>): CloudTournamentState =
    state.value

private fun writeOperationalState(state: MutableState<CloudTournamentState>, value: CloudTournamentState) {
    state.value = value
}

/**
 * A null value means no write is in flight. Cards, the switch button and the back button all
 * compare against it.
 */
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

/**
 * Opening writes the id, which restarts the operational effect. The seed is cleared so a capsule
 * receipt from another tournament cannot carry into this one.
 */
fun CloudTournamentOperationalMatchControlScreenOpenTournament(
    selectedTournamentIdDelegate: MutableState<String?>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    messageDelegate: MutableState<String>,
    tournament: CloudDirectedTournament
) {
    // This is the only place a non-null selection is written. The picker is shown only when the
    // selection is null, so no write lock is checked here.
    writeSelectedTournamentId(selectedTournamentIdDelegate, tournament.tournamentId)
    writePendingSeed(pendingMatchCapsuleSeedDelegate, null)
    // The OPENING text stays until the next action, because the operational effect never writes
    // the message.
    writeMessage(messageDelegate, "OPENING ${tournament.name.uppercase(Locale.ROOT)}…")
}

/**
 * Go-live keeps both scores and sends status LIVE. saveMatch still refuses it if any write is in
 * flight.
 */
fun CloudTournamentOperationalMatchControlScreenGoLive(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // Example: match "M7" sets the message to "M7 IS LIVE" once the save completes without a
    // competitive error.
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        status = CloudTournamentMatchStatus.LIVE,
        message = "${match.matchId} IS LIVE"
    )
}

fun CloudTournamentOperationalMatchControlScreenIncrementPlayerOne(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // The scorekeeper receives the current score and the race length, so any ceiling on the score
    // comes from it rather than from this screen.
    val nextScore = CloudTournamentScorekeeper.increment(match.playerOneScore, match.raceTo)
    // The target status is whatever the scorekeeper derives from the current status, so a score
    // tap can carry a status change in the same save.
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        playerOneScore = nextScore,
        status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
        message = "${match.playerOneName.uppercase(Locale.ROOT)} • $nextScore"
    )
}

fun CloudTournamentOperationalMatchControlScreenDecrementPlayerOne(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // Unlike increment, decrement gets no race length. Any floor on the score is up to the
    // scorekeeper.
    val nextScore = CloudTournamentScorekeeper.decrement(match.playerOneScore)
    // The message names the player and the new score. A playerOneName of "red" with a result of 2
    // gives "RED • 2".
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        playerOneScore = nextScore,
        status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
        message = "${match.playerOneName.uppercase(Locale.ROOT)} • $nextScore"
    )
}

fun CloudTournamentOperationalMatchControlScreenIncrementPlayerTwo(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // This mirrors the player-one increment but changes only playerTwoScore. Player one's score
    // falls back to the match value through saveMatch's defaults.
    val nextScore = CloudTournamentScorekeeper.increment(match.playerTwoScore, match.raceTo)
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        playerTwoScore = nextScore,
        status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
        message = "${match.playerTwoName.uppercase(Locale.ROOT)} • $nextScore"
    )
}

/**
 * Player two's decrement follows the same path as player one's, with only the second score
 * replaced.
 */
fun CloudTournamentOperationalMatchControlScreenDecrementPlayerTwo(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    val nextScore = CloudTournamentScorekeeper.decrement(match.playerTwoScore)
    // The message reports the score computed before the save. If the save fails, the competitive
    // error replaces it.
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        playerTwoScore = nextScore,
        status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
        message = "${match.playerTwoName.uppercase(Locale.ROOT)} • $nextScore"
    )
}

fun CloudTournamentOperationalMatchControlScreenTogglePause(
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // Every status other than PAUSED maps to PAUSED. The card shows this button only for LIVE and
    // PAUSED, so in practice it flips between those two.
    val nextStatus = if (match.status == CloudTournamentMatchStatus.PAUSED) {
        CloudTournamentMatchStatus.LIVE
    } else {
        CloudTournamentMatchStatus.PAUSED
    }
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        status = nextStatus,
        message = if (nextStatus == CloudTournamentMatchStatus.PAUSED) {
            "${match.matchId} PAUSED"
        } else {
            "${match.matchId} RESUMED"
        }
    )
}

/**
 * This is the only action that can write COMPLETE. After it, saveMatch and the card both refuse
 * further changes to the match.
 */
fun CloudTournamentOperationalMatchControlScreenFinalize(
    messageDelegate: MutableState<String>,
    matchLifecycleCoordinator: CloudTournamentMatchLifecycleCoordinator,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    match: CloudTournamentMatch
) {
    // The card already disables finalise until canFinalize holds. This repeats the check on the
    // same match snapshot before any write.
    if (!CloudTournamentScorekeeper.canFinalize(
            playerOneScore = match.playerOneScore,
            playerTwoScore = match.playerTwoScore,
            raceTo = match.raceTo
        )
    ) {
        // A rejected finalise writes only the message. It does not take or check the write lock.
        writeMessage(messageDelegate, "ONE PLAYER MUST REACH THE RACE BEFORE FINALIZING")
        return
    }
    // The scores sent are the match's current ones, so the final result is whatever the card
    // showed when the button was pressed.
    selectedTournamentIdDelegate.saveMatch(
        matchLifecycleCoordinator = matchLifecycleCoordinator,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        pendingMatchCapsuleSeedDelegate = pendingMatchCapsuleSeedDelegate,
        match = match,
        status = CloudTournamentMatchStatus.COMPLETE,
        message = "FINAL RESULT SAVED • ${match.playerOneScore}-${match.playerTwoScore}"
    )
}

/**
 * This is a thin public entry point that forwards to the private assignTable extension.
 */
fun CloudTournamentOperationalMatchControlScreenAssignTable(
    tableSchedulerRepository: CloudTournamentTableSchedulerRepository,
    selectedTournamentIdDelegate: MutableState<String?>,
    writingMatchIdDelegate: MutableState<String?>,
    messageDelegate: MutableState<String>,
    match: CloudTournamentMatch,
    tableName: String
) {
    selectedTournamentIdDelegate.assignTable(
        tableSchedulerRepository = tableSchedulerRepository,
        writingMatchIdDelegate = writingMatchIdDelegate,
        messageDelegate = messageDelegate,
        match = match,
        tableName = tableName
    )
}

/**
 * Closing clears the selection, operational state, seed and message in the same order as the back
 * handler's in-tournament branch.
 */
fun CloudTournamentOperationalMatchControlScreenClose(
    selectedTournamentIdDelegate: MutableState<String?>,
    operationalStateDelegate: MutableState<CloudTournamentState>,
    pendingMatchCapsuleSeedDelegate: MutableState<MatchCapsuleOfficialResultSeed?>,
    messageDelegate: MutableState<String>
) {
    writeSelectedTournamentId(selectedTournamentIdDelegate, null)
    writeOperationalState(operationalStateDelegate, CloudTournamentState(loading = false))
    writePendingSeed(pendingMatchCapsuleSeedDelegate, null)
    writeMessage(messageDelegate, "Choose a tournament to open bounded Match Control.")
}

// The operational tournament picker shows a loading indicator, an error or empty message,
// or a card for each directed tournament.
@Composable
private fun OperationalTournamentPicker(
    state: CloudDirectedTournamentState,
    onSelect: (CloudDirectedTournament) -> Unit
) {
    // Branch order sets precedence: loading wins over an error, an error over an empty list, and
    // only a non-empty, error-free list shows cards.
    when {
        state.loading -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = OpsGreen)
            Text("Loading tournaments…", color = OpsMuted, fontSize = 17.sp)
        }

        state.errorMessage != null -> OperationalMessage(state.errorMessage, OpsRed)
        state.tournaments.isEmpty() -> OperationalMessage(
            "No directed tournaments found. Create a real tournament first.",
            OpsGold
        )

        else -> {
            Text(
                "YOUR TOURNAMENTS",
                color = OpsGold,
                fontSize = 21.sp,
                fontWeight = FontWeight.Black
            )
            // One card is composed per directed tournament in the order the repository delivered
            // them.
            state.tournaments.forEach { tournament ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = OpsPanel),
                    border = BorderStroke(
                        1.dp,
                        if (tournament.status == CloudTournamentStatus.LIVE) OpsGreen else OpsBorder
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(tournament.name, color = OpsText, fontSize = 21.sp, fontWeight = FontWeight.Black)
                        // Blank venue or city parts are dropped before joining. A blank venue,
                        // city "Harbour" and status LIVE gives "Harbour • LIVE", and underscores
                        // in a status name become spaces.
                        Text(
                            listOfNotNull(
                                tournament.venue.ifBlank { null },
                                tournament.city.ifBlank { null },
                                tournament.status.name.replace('_', ' ')
                            ).joinToString(" • "),
                            color = OpsMuted,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Selecting passes the whole directed tournament, but only its id and name
                        // are used by the open action.
                        Button(
                            onClick = { onSelect(tournament) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(60.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = OpsGreen,
                                contentColor = Color(0xFF031108)
                            )
                        ) {
                            Text("OPEN MATCH CONTROL", fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun OperationalTournamentWorkspace(
    state: CloudTournamentState,
    writingMatchId: String?,
    onStart: (CloudTournamentMatch) -> Unit,
    onPlayerOnePlus: (CloudTournamentMatch) -> Unit,
    onPlayerOneMinus: (CloudTournamentMatch) -> Unit,
    onPlayerTwoPlus: (CloudTournamentMatch) -> Unit,
    onPlayerTwoMinus: (CloudTournamentMatch) -> Unit,
    onPauseResume: (CloudTournamentMatch) -> Unit,
    onFinalize: (CloudTournamentMatch) -> Unit,
    onAssignTable: (CloudTournamentMatch, String) -> Unit
) {
    // Precedence matches the picker: loading, then error, then a missing tournament, then the
    // match list.
    when {
        state.loading -> Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = OpsGreen)
            Text(
                "Loading table operations…",
                color = OpsMuted,
                fontSize = 17.sp
            )
        }
        state.errorMessage != null ->
            OperationalMessage(state.errorMessage, OpsRed)
        // A loaded state without an error but with no tournament object is shown as not found, not
        // as empty.
        state.tournament == null ->
            OperationalMessage("TOURNAMENT NOT FOUND", OpsRed)
        else -> {
            Text(
                state.tournament.name,
                color = OpsGold,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            // The plural is chosen by count: 1 gives "1 operational/recent match loaded", and 0 or
            // 3 give "matches".
            Text(
                "${state.matches.size} operational/recent match${if (state.matches.size == 1) "" else "es"} loaded • full bracket stays server-side",
                color = OpsMuted,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            if (state.matches.isEmpty()) {
                OperationalMessage(
                    "No table-ready matches yet. Future bracket matches remain safely waiting until a table is reserved.",
                    OpsGold
                )
            } else {
                state.matches.forEach { match ->
                    val isWriting = writingMatchId == match.matchId
                    val otherWriteInProgress = writingMatchId != null && writingMatchId != match.matchId
                    // Each wrapper is remembered by position and rebuilt whenever the callback or
                    // the match value changes. A different match sliding into this position
                    // therefore never reuses a lambda bound to the old one.
                    val onStartAction = remember(onStart, match) { { onStart(match) } }
                    val onPlayerOnePlusAction = remember(onPlayerOnePlus, match) { { onPlayerOnePlus(match) } }
                    val onPlayerOneMinusAction = remember(onPlayerOneMinus, match) { { onPlayerOneMinus(match) } }
                    val onPlayerTwoPlusAction = remember(onPlayerTwoPlus, match) { { onPlayerTwoPlus(match) } }
                    val onPlayerTwoMinusAction = remember(onPlayerTwoMinus, match) { { onPlayerTwoMinus(match) } }
                    val onPauseResumeAction = remember(onPauseResume, match) { { onPauseResume(match) } }
                    val onFinalizeAction = remember(onFinalize, match) { { onFinalize(match) } }
                    // The table-name wrapper takes the typed text at press time and pairs it with
                    // this card's match.
                    val onAssignTableAction = remember(onAssignTable, match) { { tableName: String -> onAssignTable(match, tableName) } }

                    OperationalMatchCard(
                        match = match,
                        writing = isWriting,
                        blocked = otherWriteInProgress,
                        onStart = onStartAction,
                        onPlayerOnePlus = onPlayerOnePlusAction,
                        onPlayerOneMinus = onPlayerOneMinusAction,
                        onPlayerTwoPlus = onPlayerTwoPlusAction,
                        onPlayerTwoMinus = onPlayerTwoMinusAction,
                        onPauseResume = onPauseResumeAction,
                        onFinalize = onFinalizeAction,
                        onAssignTable = onAssignTableAction
                    )
                }
            }
        }
    }
}

@Composable
private fun OperationalMatchCard(
    match: CloudTournamentMatch,
    writing: Boolean,
    blocked: Boolean,
    onStart: () -> Unit,
    onPlayerOnePlus: () -> Unit,
    onPlayerOneMinus: () -> Unit,
    onPlayerTwoPlus: () -> Unit,
    onPlayerTwoMinus: () -> Unit,
    onPauseResume: () -> Unit,
    onFinalize: () -> Unit,
    onAssignTable: (String) -> Unit,
) {
    // A complete match is read-only on every control, whatever the lock state.
    val complete = match.status == CloudTournamentMatchStatus.COMPLETE
    // One flag gates every action button: not this card's write, not another card's write, and not
    // complete.
    val enabled = !writing && !blocked && !complete
    // This is computed from the scores alone. Whether the finalise button shows at all depends on
    // status further down.
    val canFinalize = CloudTournamentScorekeeper.canFinalize(match.playerOneScore, match.playerTwoScore, match.raceTo)
    // Scores can only change while the match is running or paused.
    val scoreEditingEnabled = enabled &&
        (match.status == CloudTournamentMatchStatus.LIVE || match.status == CloudTournamentMatchStatus.PAUSED)
    // When the canonical label is blank, the header reads UNASSIGNED instead.
    val tableLabel = CloudTournamentTableReservationContract.canonicalLabel(match.tableName).ifBlank { "UNASSIGNED" }
    // Keyed by matchId, so typed text is saved across rotation but starts empty when a different
    // match takes this card's position.
    val tableName = rememberSaveable(match.matchId) { mutableStateOf("") }

    // A LIVE match gets a thicker border so it stands out from paused or ready ones.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = OpsPanel),
        border = BorderStroke(
            if (match.status == CloudTournamentMatchStatus.LIVE) 2.dp else 1.dp,
            when (match.status) {
                CloudTournamentMatchStatus.LIVE -> OpsRed
                CloudTournamentMatchStatus.PAUSED -> OpsGold
                CloudTournamentMatchStatus.READY -> OpsGreen
                CloudTournamentMatchStatus.COMPLETE -> OpsBlue
                CloudTournamentMatchStatus.WAITING -> OpsBorder
            },
        ),
    ) {
        operationalMatchCardContent(
            match = match,
            scoreEditingEnabled = scoreEditingEnabled,
            onPlayerOneMinus = onPlayerOneMinus,
            onPlayerOnePlus = onPlayerOnePlus,
            onPlayerTwoMinus = onPlayerTwoMinus,
            onPlayerTwoPlus = onPlayerTwoPlus,
            onStart = onStart,
            enabled = enabled,
            onPauseResume = onPauseResume,
            canFinalize = canFinalize,
            onFinalize = onFinalize,
            tableName = tableName,
            onAssignTable = onAssignTable,
            writing = writing,
            tableLabel = tableLabel,
        )
    }
}

@Composable
private fun ColumnScope.operationalMatchCardContent(
    match: CloudTournamentMatch,
    scoreEditingEnabled: Boolean,
    onPlayerOneMinus: () -> Unit,
    onPlayerOnePlus: () -> Unit,
    onPlayerTwoMinus: () -> Unit,
    onPlayerTwoPlus: () -> Unit,
    onStart: () -> Unit,
    enabled: Boolean,
    onPauseResume: () -> Unit,
    canFinalize: Boolean,
    onFinalize: () -> Unit,
    tableName: MutableState<String>,
    onAssignTable: (String) -> Unit,
    writing: Boolean,
    tableLabel: String
) {
    // The card lays out a header, both score rows, and then a status-specific action area.
    Column(
        modifier = Modifier.padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "${match.matchId} • ${match.roundLabel}",
                    color = OpsText,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = "TABLE $tableLabel • RACE TO ${match.raceTo}",
                    color = OpsMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Only the card holding the write lock shows SAVING. The color still follows the
            // stored status.
            Text(
                text = when {
                    writing -> "SAVING…"
                    else -> match.status.name
                },
                color = when (match.status) {
                    CloudTournamentMatchStatus.LIVE -> OpsRed
                    CloudTournamentMatchStatus.PAUSED -> OpsGold
                    CloudTournamentMatchStatus.READY -> OpsGreen
                    CloudTournamentMatchStatus.COMPLETE -> OpsBlue
                    CloudTournamentMatchStatus.WAITING -> OpsMuted
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.Black
            )
        }

        HorizontalDivider(color = OpsBorder)

        // Both score rows share one enable flag, so plus and minus are available only while LIVE
        // or PAUSED and no write blocks them.
        OperationalScoreRow(
            match.playerOneName,
            match.playerOneScore,
            scoreEditingEnabled,
            onPlayerOneMinus,
            onPlayerOnePlus
        )
        OperationalScoreRow(
            match.playerTwoName,
            match.playerTwoScore,
            scoreEditingEnabled,
            onPlayerTwoMinus,
            onPlayerTwoPlus
        )

        // This when must also cover every status. Each status gets exactly one action area, and
        // COMPLETE gets none.
        when (match.status) {
            CloudTournamentMatchStatus.READY -> {
                // Start is offered only for READY matches and sends status LIVE through the
                // go-live action.
                Button(
                    onClick = onStart,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp),
                    enabled = enabled,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = OpsGreen,
                        contentColor = Color(0xFF031108)
                    )
                ) {
                    Text("START MATCH ON AUDIENCE DISPLAY", fontWeight = FontWeight.Black)
                }
            }
            CloudTournamentMatchStatus.LIVE,
            CloudTournamentMatchStatus.PAUSED -> {
                // The button text comes from the pause label helper, which switches between pause
                // and resume.
                OutlinedButton(
                    onClick = onPauseResume,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = enabled,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, OpsGold)
                ) {
                    operationalMatchCardPauseLabel(match)
                }
                // Finalise needs both the shared enable flag and the race condition. The disabled
                // colors make a not-yet-finalisable match visibly greyed out.
                Button(
                    onClick = onFinalize,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp),
                    enabled = enabled && canFinalize,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = OpsBlue,
                        contentColor = Color.White,
                        disabledContainerColor = OpsRaised,
                        disabledContentColor = OpsMuted
                    )
                ) {
                    Text("FINALISE AND RETURN TO BRACKET", fontWeight = FontWeight.Black)
                }
            }
            // A WAITING match can only be assigned to a table. Score rows stay disabled because
            // the status is neither LIVE nor PAUSED.
            CloudTournamentMatchStatus.WAITING -> {
                Text(
                    text = "READY FOR A PHYSICAL TABLE",
                    color = OpsGold,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black
                )
                // The text field is not gated by enabled, so typing stays possible while another
                // write is in flight, and only the button is blocked.
                OutlinedTextField(
                    value = tableName.value,
                    onValueChange = {
                        operationalMatchCardTableNameChange(tableName, it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Table name") }
                )
                // A blank or whitespace-only name keeps the button disabled. The repository still
                // receives the untrimmed text.
                Button(
                    onClick = {
                        operationalMatchCardAssignTable(onAssignTable, tableName)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    enabled = enabled && tableName.value.isNotBlank(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = OpsGold,
                        contentColor = Color(0xFF171003),
                        disabledContainerColor = OpsRaised,
                        disabledContentColor = OpsMuted
                    )
                ) {
                    Text("ASSIGN TABLE", fontWeight = FontWeight.Black)
                }
            }
            // A finished match shows its final score line and offers no controls.
            CloudTournamentMatchStatus.COMPLETE -> {
                Text(
                    text = "FINAL • ${match.playerOneScore}-${match.playerTwoScore}",
                    color = OpsBlue,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * The label reads the stored status, not the lock, so it does not change while a save is in
 * flight.
 */
@Composable
private fun RowScope.operationalMatchCardPauseLabel(
    match: CloudTournamentMatch
) {
    Text(
        if (match.status == CloudTournamentMatchStatus.PAUSED)
            "RESUME MATCH"
        else
            "PAUSE MATCH",
        color = OpsGold,
        fontSize = 17.sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * Excess typed or pasted characters are dropped from the end rather than rejected, so the field
 * never shows more than the cap.
 */
private fun operationalMatchCardTableNameChange(
    tableName: MutableState<String>,
    value: String
) {
    // Table names are capped at 24 characters
    tableName.value = value.take(24)
}

/**
 * The current field text is passed untrimmed, and the field is not cleared here after submitting.
 */
private fun operationalMatchCardAssignTable(
    onAssignTable: (String) -> Unit,
    tableName: MutableState<String>
) {
    onAssignTable(tableName.value)
}

/**
 * The row draws no bounds of its own. Whatever score the scorekeeper returns is shown as is.
 */
@Composable
private fun OperationalScoreRow(
    name: String,
    score: Int,
    enabled: Boolean,
    onMinus: () -> Unit,
    onPlus: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = OpsRaised,
        border = BorderStroke(1.dp, OpsBorder)
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                name,
                modifier = Modifier.weight(1f),
                color = OpsText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            // The minus and plus buttons share the one enabled flag passed in, so neither can be
            // active while the other is blocked.
            OutlinedButton(onClick = onMinus, enabled = enabled) { Text("-1") }
            Text(
                score.toString(),
                color = OpsText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black
            )
            Button(
                onClick = onPlus,
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = OpsGreen,
                    contentColor = Color(0xFF031108)
                )
            ) { Text("+1") }
        }
    }
}

/**
 * Blue is the default accent for neutral status text. Callers pass red for errors and gold for
 * empty or advisory states.
 */
@Composable
private fun OperationalMessage(
    text: String,
    accent: Color = OpsBlue
) {
    // A faint fill and a stronger border are both derived from the one accent through alpha
    // copies, so each message needs only one color.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = accent.copy(alpha = 0.07f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.7f))
    ) {
        Text(
            text,
            modifier = Modifier.padding(13.dp),
            color = OpsText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp
        )
    }
}

/**
 * The palette is private to this screen and used by name throughout. The status-to-color mappings
 * in the card border and header must be kept in step when colors change.
 */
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
