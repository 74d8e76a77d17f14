/*
 * Lets a tournament director pick one of their tournaments and keep score for its matches, with
 * every change written to the cloud. A listener on the director repository feeds the picker.
 * Choosing a tournament sets selectedTournamentId, and a keyed DisposableEffect then subscribes to
 * that tournament and streams its matches into the workspace. Each card's buttons work out the
 * next score or status through CloudTournamentScorekeeper and send it through saveMatch. saveMatch
 * uses writingMatchId as a single-write lock that disables every control until the upsert callback
 * returns. Shown scores change only when the tournament listener delivers new state, and the
 * message card reports the outcome of each write.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared dark palette. Cards, borders and status text across this file pick from these colours.
 */
private val MatchControlBackground = Color(0xFF050806)
private val MatchControlPanel = Color(0xFF101713)
private val MatchControlRaised = Color(0xFF162019)
private val MatchControlBorder = Color(0xFF294033)
private val MatchControlGreen = Color(0xFF49E58B)
private val MatchControlGold = Color(0xFFFFC857)
private val MatchControlBlue = Color(0xFF61B8FF)
private val MatchControlRed = Color(0xFFFF5964)
/**
 * These two are internal rather than private, so any file in the module can reference them.
 * Changing them can affect code outside this screen.
 */
internal val MatchControlText = Color(0xFFF5F8F6)
internal val MatchControlMuted = Color(0xFFA6B3AA)

@Composable
fun CloudTournamentMatchControlScreen(onBack: () -> Unit) {
    // Both repositories are remembered so one instance survives recomposition. The
    // DisposableEffects below are keyed on them, so a fresh instance on each pass would tear down
    // and re-create the listeners every frame.
    val directorRepository = remember { CloudTournamentMatchControlRepository() }
    val tournamentRepository = remember { CloudTournamentRepository() }
    // Written only by the directed-tournaments listener; the picker reads it.
    var tournamentsState by remember { mutableStateOf(CloudDirectedTournamentState()) }
    // Saveable, so the open tournament survives recreation. tournamentState is plain remember, but
    // the effect keyed on this id resubscribes and rebuilds it on the next composition.
    var selectedTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    var tournamentState by remember { mutableStateOf(CloudTournamentState(loading = false)) }
    // Id of the match whose upsert is in flight, or null. While non-null, saveMatch refuses new
    // writes and the cards, the tournament switcher and Back are all disabled.
    var writingMatchId by remember { mutableStateOf<String?>(null) }
    // Status line shown under the main content. It is saveable so the last result text survives
    // recreation.
    var message by rememberSaveable {
        mutableStateOf("Choose a tournament to open Match Control.")
    }

    // Back works on two levels: with a tournament open it returns to the picker and resets the
    // per-tournament state, and only from the picker does it leave the screen.
    BackHandler {
        if (selectedTournamentId != null) {
            selectedTournamentId = null
            // Clearing the id already makes the effect below reset this. Setting it here as well
            // makes the reset part of the same state change as the id.
            tournamentState = CloudTournamentState(loading = false)
            message = "Choose a tournament to open Match Control."
        } else {
            onBack()
        }
    }

    // observeDirectedTournaments returns a removal function, and handing it to onDispose detaches
    // the listener when the screen leaves composition.
    DisposableEffect(directorRepository) {
        val removeListener = directorRepository.observeDirectedTournaments {
            tournamentsState = it
        }
        onDispose(removeListener)
    }

    // Keyed on the selected id: each change disposes the previous tournament's listener before
    // subscribing to the new one. State is first set to loading so the workspace shows a spinner
    // rather than the previous tournament's matches until the first callback arrives.
    DisposableEffect(tournamentRepository, selectedTournamentId) {
        val tournamentId = selectedTournamentId
        tournamentState = if (tournamentId == null) {
            CloudTournamentState(loading = false)
        } else {
            CloudTournamentState(loading = true)
        }
        if (tournamentId == null) {
            // With nothing selected there is no listener. An empty onDispose is still needed
            // because a DisposableEffect block must end with a dispose result.
            onDispose { }
        } else {
            val removeListener = tournamentRepository.observeTournament(tournamentId) {
                tournamentState = it
            }
            onDispose(removeListener)
        }
    }

    // Local helper that captures the screen state. The defaults take the match's current scores
    // and status, so each caller passes only what it changes. For example, onStart overrides just
    // status = LIVE and both scores are written unchanged.
    fun saveMatch(
        match: CloudTournamentMatch,
        playerOneScore: Int = match.playerOneScore,
        playerTwoScore: Int = match.playerTwoScore,
        status: CloudTournamentMatchStatus = match.status,
        successMessage: String,
    ) {
        // Without an open tournament there is nothing to write to, so the call returns quietly.
        val tournamentId = selectedTournamentId ?: return
        // Only one write may be in flight across all matches, and a COMPLETE match is never
        // rewritten. A finalized result therefore cannot be changed from this screen.
        if (writingMatchId != null || match.status == CloudTournamentMatchStatus.COMPLETE) {
            return
        }

        // The lock is taken before the upsert starts and released only in its callback, whether
        // the write succeeded or failed.
        writingMatchId = match.matchId
        message = "SAVING ${match.matchId}…"
        // The payload is built by CloudTournamentScorekeeper.toInput from the match plus the
        // overridden fields. tournamentState is not edited here; the card updates when
        // observeTournament delivers the saved values.
        tournamentRepository.upsertMatch(
            tournamentId = tournamentId,
            input = CloudTournamentScorekeeper.toInput(
                match = match,
                playerOneScore = playerOneScore,
                playerTwoScore = playerTwoScore,
                status = status,
            ),
        ) { error ->
            writingMatchId = null
            // The callback passes a nullable error string. Null means success, so the caller's
            // successMessage is shown; otherwise the error text replaces it.
            message = error ?: successMessage
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MatchControlBackground,
    ) {
        // The whole column scrolls, so long match lists and the Back button stay reachable. The
        // status and navigation bar paddings keep content clear of system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "MATCH CONTROL",
                color = MatchControlText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "Real tournament scoring • one cloud match • My Match updates automatically",
                color = MatchControlGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
            )

            // With no tournament open the picker is shown. Otherwise the workspace is shown along
            // with a button to return to the picker.
            if (selectedTournamentId == null) {
                DirectedTournamentPicker(
                    state = tournamentsState,
                    onSelect = {
                        selectedTournamentId = it.tournamentId
                        message = "OPENING ${it.name.uppercase()}…"
                    },
                )
            } else {
                // Every callback computes from the match snapshot that the card rendered. The
                // write lock blocks further taps until the upsert returns, so a second tap cannot
                // build on the same snapshot while the first write is pending.
                TournamentMatchWorkspace(
                    state = tournamentState,
                    writingMatchId = writingMatchId,
                    onStart = { match ->
                        saveMatch(
                            match = match,
                            status = CloudTournamentMatchStatus.LIVE,
                            successMessage = "${match.matchId} IS LIVE",
                        )
                    },
                    onPlayerOnePlus = { match ->
                        val nextScore = CloudTournamentScorekeeper.increment(
                            score = match.playerOneScore,
                            raceTo = match.raceTo,
                        )
                        saveMatch(
                            match = match,
                            playerOneScore = nextScore,
                            status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
                            successMessage = "${match.playerOneName.uppercase()} • $nextScore",
                        )
                    },
                    onPlayerOneMinus = { match ->
                        val nextScore = CloudTournamentScorekeeper.decrement(match.playerOneScore)
                        saveMatch(
                            match = match,
                            playerOneScore = nextScore,
                            status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
                            successMessage = "${match.playerOneName.uppercase()} • $nextScore",
                        )
                    },
                    onPlayerTwoPlus = { match ->
                        val nextScore = CloudTournamentScorekeeper.increment(
                            score = match.playerTwoScore,
                            raceTo = match.raceTo,
                        )
                        saveMatch(
                            match = match,
                            playerTwoScore = nextScore,
                            status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
                            successMessage = "${match.playerTwoName.uppercase()} • $nextScore",
                        )
                    },
                    onPlayerTwoMinus = { match ->
                        val nextScore = CloudTournamentScorekeeper.decrement(match.playerTwoScore)
                        saveMatch(
                            match = match,
                            playerTwoScore = nextScore,
                            status = CloudTournamentScorekeeper.nextStatusForScoreChange(match.status),
                            successMessage = "${match.playerTwoName.uppercase()} • $nextScore",
                        )
                    },
                    onPauseResume = { match ->
                        val nextStatus = if (match.status == CloudTournamentMatchStatus.PAUSED) {
                            // Toggle: PAUSED goes back to LIVE and any other status goes to
                            // PAUSED. The card shows this button only for LIVE and PAUSED matches,
                            // so in practice it flips between those two.
                            CloudTournamentMatchStatus.LIVE
                        } else {
                            CloudTournamentMatchStatus.PAUSED
                        }
                        saveMatch(
                            match = match,
                            status = nextStatus,
                            successMessage = if (nextStatus == CloudTournamentMatchStatus.PAUSED) {
                                "${match.matchId} PAUSED"
                            } else {
                                "${match.matchId} RESUMED"
                            },
                        )
                    },
                    onFinalize = { match ->
                        if (!CloudTournamentScorekeeper.canFinalize(
                                match.playerOneScore,
                                match.playerTwoScore,
                                match.raceTo,
                            )
                        ) {
                            // The finalize button is already disabled in this case. This check
                            // repeats the rule before writing and reports it through the message
                            // card without calling saveMatch.
                            message = "ONE PLAYER MUST REACH THE RACE BEFORE FINALIZING"
                        } else {
                            // Writing COMPLETE is final, because the guard in saveMatch rejects
                            // any later write to this match.
                            saveMatch(
                                match = match,
                                status = CloudTournamentMatchStatus.COMPLETE,
                                successMessage = "FINAL RESULT SAVED • " +
                                    "${match.playerOneScore}-${match.playerTwoScore}",
                            )
                        }
                    },
                )

                // Performs the same reset as the back gesture. It is disabled while a write is
                // pending, so the screen cannot switch tournaments before the upsert callback
                // clears the lock.
                OutlinedButton(
                    onClick = {
                        selectedTournamentId = null
                        tournamentState = CloudTournamentState(loading = false)
                        message = "Choose a tournament to open Match Control."
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    enabled = writingMatchId == null,
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, MatchControlBorder),
                ) {
                    Text(
                        "CHOOSE ANOTHER TOURNAMENT",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }

            // Shown in both modes, so save results and picker hints appear in the same place.
            MatchControlMessage(message)

            // Leaves the screen entirely and is disabled during a write, like the switcher above.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                enabled = writingMatchId == null,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, MatchControlBorder),
            ) {
                Text("BACK", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * Branches in priority order: loading, then error, then empty list, then the list. A state that is
 * still loading shows the spinner even if it also carries an error.
 */
@Composable
private fun DirectedTournamentPicker(
    state: CloudDirectedTournamentState,
    onSelect: (CloudDirectedTournament) -> Unit,
) {
    when {
        state.loading -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = MatchControlGreen)
            Text(
                "Loading tournaments you direct…",
                color = MatchControlMuted,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        state.errorMessage != null -> MatchControlMessage(state.errorMessage, MatchControlRed)
        state.tournaments.isEmpty() -> MatchControlMessage(
            "No directed tournaments found. Create a real tournament first, then return to Match Control.",
            accent = MatchControlGold,
        )

        else -> {
            Text(
                "YOUR TOURNAMENTS",
                color = MatchControlGold,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            // Each tournament gets its own card. LIVE tournaments get a green border, and all
            // other statuses get the plain border.
            state.tournaments.forEach { tournament ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MatchControlPanel),
                    border = BorderStroke(
                        1.dp,
                        if (tournament.status == CloudTournamentStatus.LIVE) {
                            MatchControlGreen
                        } else {
                            MatchControlBorder
                        },
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            tournament.name,
                            color = MatchControlText,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                        )
                        // Blank venue or city entries are dropped, and underscores in the status
                        // name become spaces. For example, a blank venue, city "Hall A" and status
                        // LIVE give "Hall A • LIVE".
                        val subtitle = listOfNotNull(
                            tournament.venue.takeIf { it.isNotBlank() },
                            tournament.city.takeIf { it.isNotBlank() },
                            tournament.status.name.replace('_', ' '),
                        ).joinToString(" • ")
                        Text(
                            subtitle,
                            color = MatchControlMuted,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Selecting only hands the tournament back. The screen then sets the id,
                        // and the keyed effect does the subscribing.
                        Button(
                            onClick = { onSelect(tournament) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(58.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MatchControlGreen,
                                contentColor = Color(0xFF031108),
                            ),
                        ) {
                            Text("OPEN SCOREKEEPER", fontSize = 17.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Same precedence as the picker: loading, then error, then a missing tournament, then the match
 * list. The match list is shown only when a tournament object is present.
 */
@Composable
private fun TournamentMatchWorkspace(
    state: CloudTournamentState,
    writingMatchId: String?,
    onStart: (CloudTournamentMatch) -> Unit,
    onPlayerOnePlus: (CloudTournamentMatch) -> Unit,
    onPlayerOneMinus: (CloudTournamentMatch) -> Unit,
    onPlayerTwoPlus: (CloudTournamentMatch) -> Unit,
    onPlayerTwoMinus: (CloudTournamentMatch) -> Unit,
    onPauseResume: (CloudTournamentMatch) -> Unit,
    onFinalize: (CloudTournamentMatch) -> Unit,
) {
    when {
        state.loading -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = MatchControlGreen)
            Text(
                "Loading tournament matches…",
                color = MatchControlMuted,
                fontSize = 17.sp,
            )
        }

        state.errorMessage != null -> MatchControlMessage(state.errorMessage, MatchControlRed)

        state.tournament == null -> MatchControlMessage("TOURNAMENT NOT FOUND", MatchControlRed)

        else -> {
            Text(
                state.tournament.name,
                color = MatchControlGold,
                fontSize = 23.sp,
                fontWeight = FontWeight.Black,
            )
            // Plural suffix: exactly one match reads "1 match", while 0 or 3 read "0 matches" and
            // "3 matches".
            Text(
                "${state.matches.size} match${if (state.matches.size == 1) "" else "es"} • scores save to the tournament and My Match together",
                color = MatchControlMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )

            if (state.matches.isEmpty()) {
                MatchControlMessage(
                    "No matches have been published yet. Use Real Tournament Setup to assign the first match.",
                    accent = MatchControlGold,
                )
            } else {
                // Orders cards by statusRank, so live matches are on top and completed ones at the
                // bottom. Ties are broken by matchId as a string, so "M10" sorts before "M2".
                val sortedMatches = state.matches.sortedWith(
                    compareBy<CloudTournamentMatch> { it.statusRank() }.thenBy { it.matchId },
                )
                sortedMatches.forEach { match ->
                    MatchScoreCard(
                        match = match,
                        writing = writingMatchId == match.matchId,
                        blockedByAnotherWrite = writingMatchId != null &&
                            writingMatchId != match.matchId,
                        onStart = { onStart(match) },
                        onPlayerOnePlus = { onPlayerOnePlus(match) },
                        onPlayerOneMinus = { onPlayerOneMinus(match) },
                        onPlayerTwoPlus = { onPlayerTwoPlus(match) },
                        onPlayerTwoMinus = { onPlayerTwoMinus(match) },
                        onPauseResume = { onPauseResume(match) },
                        onFinalize = { onFinalize(match) },
                    )
                }
            }
        }
    }
}

/**
 * Sort key for the workspace list. The when covers all five statuses with no else, so adding a
 * status constant will not compile until it is ranked here and given a colour in MatchScoreCard.
 */
private fun CloudTournamentMatch.statusRank(): Int = when (status) {
    CloudTournamentMatchStatus.LIVE -> 0
    CloudTournamentMatchStatus.READY -> 1
    CloudTournamentMatchStatus.PAUSED -> 2
    CloudTournamentMatchStatus.WAITING -> 3
    CloudTournamentMatchStatus.COMPLETE -> 4
}

@Composable
private fun MatchScoreCard(
    match: CloudTournamentMatch,
    writing: Boolean,
    blockedByAnotherWrite: Boolean,
    onStart: () -> Unit,
    onPlayerOnePlus: () -> Unit,
    onPlayerOneMinus: () -> Unit,
    onPlayerTwoPlus: () -> Unit,
    onPlayerTwoMinus: () -> Unit,
    onPauseResume: () -> Unit,
    onFinalize: () -> Unit,
) {
    // canScore is the single switch for the score, start and pause buttons. Any pending write or a
    // COMPLETE status disables all of them.
    val complete = match.status == CloudTournamentMatchStatus.COMPLETE
    val canScore = !writing && !blockedByAnotherWrite && !complete
    // Depends only on the scores and raceTo, not on status. It is therefore also evaluated for
    // WAITING or READY matches.
    val canFinalize = CloudTournamentScorekeeper.canFinalize(
        match.playerOneScore,
        match.playerTwoScore,
        match.raceTo,
    )
    // Colour for the status label. It is also used for the card border, except for WAITING, where
    // the plain border is used.
    val statusColor = when (match.status) {
        CloudTournamentMatchStatus.LIVE -> MatchControlRed
        CloudTournamentMatchStatus.PAUSED -> MatchControlGold
        CloudTournamentMatchStatus.READY -> MatchControlGreen
        CloudTournamentMatchStatus.COMPLETE -> MatchControlBlue
        CloudTournamentMatchStatus.WAITING -> MatchControlMuted
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MatchControlPanel),
        border = BorderStroke(
            if (match.status == CloudTournamentMatchStatus.LIVE) 2.dp else 1.dp,
            // Waiting matches get the plain border instead of the muted status colour.
            if (match.status == CloudTournamentMatchStatus.WAITING) MatchControlBorder else statusColor,
        ),
    ) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${match.matchId} • ${match.roundLabel}",
                        color = MatchControlText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // Table and bracket side appear only when non-blank, and race length always
                    // appears. For example, table "4", race 7 and a blank side give "Table 4 •
                    // Race to 7".
                    val detail = listOfNotNull(
                        match.tableName.takeIf { it.isNotBlank() }?.let { "Table $it" },
                        "Race to ${match.raceTo}",
                        match.bracketSide.takeIf { it.isNotBlank() },
                    ).joinToString(" • ")
                    Text(
                        detail,
                        color = MatchControlMuted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The card being saved shows SAVING… instead of its status name until the write
                // lock clears.
                Text(
                    if (writing) "SAVING…" else match.status.name,
                    color = statusColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                )
            }

            HorizontalDivider(color = MatchControlBorder)

            MatchPlayerScoreRow(
                name = match.playerOneName,
                score = match.playerOneScore,
                raceTo = match.raceTo,
                enabled = canScore,
                onMinus = onPlayerOneMinus,
                onPlus = onPlayerOnePlus,
            )
            MatchPlayerScoreRow(
                name = match.playerTwoName,
                score = match.playerTwoScore,
                raceTo = match.raceTo,
                enabled = canScore,
                onMinus = onPlayerTwoMinus,
                onPlus = onPlayerTwoPlus,
            )

            if (complete) {
                // The strict comparison means equal scores name player two as the winner.
                val winner = if (match.playerOneScore > match.playerTwoScore) {
                    match.playerOneName
                } else {
                    match.playerTwoName
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MatchControlBlue.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, MatchControlBlue),
                ) {
                    Text(
                        "FINAL • ${match.playerOneScore}-${match.playerTwoScore} • ${winner.uppercase()} WINS",
                        modifier = Modifier.padding(12.dp),
                        color = MatchControlBlue,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
            } else if (match.status == CloudTournamentMatchStatus.WAITING ||
                match.status == CloudTournamentMatchStatus.READY
            ) {
                Button(
                    onClick = onStart,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp),
                    enabled = canScore,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MatchControlGreen,
                        contentColor = Color(0xFF031108),
                    ),
                ) {
                    Text("START MATCH", fontSize = 17.sp, fontWeight = FontWeight.Black)
                }
            } else {
                OutlinedButton(
                    onClick = onPauseResume,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    enabled = canScore,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, MatchControlGold),
                ) {
                    Text(
                        if (match.status == CloudTournamentMatchStatus.PAUSED) "RESUME MATCH" else "PAUSE MATCH",
                        color = MatchControlGold,
                        fontWeight = FontWeight.Black,
                    )
                }
            }

            // Finalizing requires both an open write slot and a finalizable score. When the score
            // is not finalizable yet, the hint below explains why the button is disabled.
            if (!complete) {
                Button(
                    onClick = onFinalize,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp),
                    enabled = canScore && canFinalize,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MatchControlBlue,
                        contentColor = Color.White,
                        disabledContainerColor = MatchControlRaised,
                        disabledContentColor = MatchControlMuted,
                    ),
                ) {
                    Text(
                        "FINALIZE & NOTIFY BRACKET",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                if (!canFinalize) {
                    Text(
                        "Finalization unlocks only after one player reaches ${match.raceTo}.",
                        modifier = Modifier.fillMaxWidth(),
                        color = MatchControlMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Keeps each score within 0 to raceTo: minus is disabled at 0 and plus at raceTo. With raceTo 7, a
 * score of 7 disables plus and turns the number green.
 */
@Composable
private fun MatchPlayerScoreRow(
    name: String,
    score: Int,
    raceTo: Int,
    enabled: Boolean,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MatchControlRaised,
        border = BorderStroke(1.dp, MatchControlBorder),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                name.uppercase(),
                color = MatchControlText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Text(
                score.toString(),
                color = if (score == raceTo) MatchControlGreen else MatchControlText,
                fontSize = 52.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 56.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedButton(
                    onClick = onMinus,
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                    enabled = enabled && score > 0,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, MatchControlBorder),
                ) {
                    Text("−1", fontSize = 20.sp, fontWeight = FontWeight.Black)
                }
                Button(
                    onClick = onPlus,
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                    enabled = enabled && score < raceTo,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MatchControlGreen,
                        contentColor = Color(0xFF031108),
                    ),
                ) {
                    Text("+1", fontSize = 20.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/**
 * Bordered card used for status lines, errors and empty-state hints. Blue is the default accent;
 * callers pass red for errors and gold for notices.
 */
@Composable
private fun MatchControlMessage(
    message: String,
    accent: Color = MatchControlBlue,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MatchControlPanel),
        border = BorderStroke(1.dp, accent),
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(13.dp),
            color = MatchControlText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )
    }
}
