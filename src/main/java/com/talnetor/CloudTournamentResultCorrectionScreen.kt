/*
 * Lets the user pick a live or completed cloud tournament, choose one of its completed matches,
 * enter a corrected score with a reason, review it and confirm it. One screen composable holds all
 * the state. Two repository subscriptions fill the tournament directory and the chosen
 * tournament's completed matches, while the user's choices and edits survive recreation through
 * rememberSaveable. The screen shows the picker while no tournament is chosen, the editor while
 * the tapped match is in the current list, and the match list otherwise. Checks run before the
 * review step, and only the confirm step calls the correction repository, whose string result
 * decides whether the editor closes or stays open.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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

/**
 * Palette shared by every composable here: green marks success and winners, gold marks prompts and
 * warnings, and red marks errors and the confirm step.
 */
private val CorrectionBackground = Color(0xFF050806)
private val CorrectionPanel = Color(0xFF101713)
private val CorrectionBorder = Color(0xFF294033)
private val CorrectionGreen = Color(0xFF49E58B)
private val CorrectionGold = Color(0xFFFFC857)
private val CorrectionRed = Color(0xFFFF5964)
private val CorrectionText = Color(0xFFF5F8F6)
private val CorrectionMuted = Color(0xFFA6B3AA)

/**
 * Holds all the state for the correction flow. onBack is reached from Back only when nothing is
 * being edited and no tournament is chosen, and it is also reached from the bottom button.
 */
@Composable
internal fun CloudTournamentResultCorrectionScreen(onBack: () -> Unit) {
    // Built with includeNonLive = true. The picker below still keeps only the LIVE and COMPLETE
    // tournaments from what this delivers.
    val directedRepository = remember { CloudTournamentMatchControlRepository(includeNonLive = true) }
    val correctionRepository = remember { CloudTournamentResultCorrectionRepository() }
    // directory and completed use plain remember because the subscriptions below fill them again
    // after recreation. The user's selections and edits use rememberSaveable instead.
    var directory by remember { mutableStateOf(CloudDirectedTournamentState()) }
    var selectedTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    var completed by remember { mutableStateOf(CloudTournamentCorrectableMatches(false)) }
    // Selects the editor by id. The match itself is looked up again from completed on every
    // composition, so the editor shows only while that id is in the latest list.
    var editingMatchId by rememberSaveable { mutableStateOf<String?>(null) }
    // Working scores for the editor. They are seeded from the tapped match and clamped to
    // 0..raceTo by the editor callbacks.
    var scoreOne by rememberSaveable { mutableIntStateOf(0) }
    var scoreTwo by rememberSaveable { mutableIntStateOf(0) }
    var reason by rememberSaveable { mutableStateOf("") }
    // false on the edit step and true on the review step, which holds the confirm button.
    var step by rememberSaveable { mutableStateOf(false) }
    // True for the length of one correct call. It disables Back, the bottom button and the
    // review-step buttons. It is not saveable, so it starts false after recreation.
    var saving by remember { mutableStateOf(false) }
    // Serves as the status line. Its letter case picks its colour below, so prompts are written in
    // lower case and warnings in upper case.
    var message by rememberSaveable {
        mutableStateOf("Choose the tournament. Only completed matches can be corrected.")
    }

    // Returns to the match list with resultMessage. The scores are left as they are because
    // tapping a card sets them again.
    fun clearEditor(resultMessage: String) {
        editingMatchId = null
        step = false
        reason = ""
        message = resultMessage
    }

    // Back leaves the editor first, then the chosen tournament, and only then the screen.
    BackHandler {
        // Back does nothing while a save is in progress, so the editor cannot be left with a
        // correction pending.
        if (!saving) {
            if (editingMatchId != null) {
                clearEditor("Correction cancelled. Nothing was changed.")
            } else if (selectedTournamentId != null) {
                selectedTournamentId = null
                message = "Choose the tournament."
            } else {
                onBack()
            }
        }
    }

    // The directory subscription lasts as long as the screen, and the returned function
    // unsubscribes on dispose.
    DisposableEffect(directedRepository) {
        val remove = directedRepository.observeDirectedTournaments { directory = it }
        onDispose { remove() }
    }
    // Restarts whenever the selected tournament changes. The old subscription is removed on
    // dispose, and completed is replaced at once, so the previous tournament's matches are not
    // shown while the new ones arrive.
    DisposableEffect(correctionRepository, selectedTournamentId) {
        val tournamentId = selectedTournamentId
        if (tournamentId == null) {
            completed = CloudTournamentCorrectableMatches(false)
            onDispose {}
        } else {
            // Built with true once a tournament is chosen, and with false when none is chosen,
            // before the subscription delivers anything.
            completed = CloudTournamentCorrectableMatches(true)
            val remove = correctionRepository.observeCompletedMatches(tournamentId) { completed = it }
            onDispose { remove() }
        }
    }

    Surface(Modifier.fillMaxSize(), color = CorrectionBackground) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .statusBarsPadding().navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "CORRECT A RESULT",
                color = CorrectionText,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "Fix a score or winner that was entered wrong. " +
                    "The original result is kept in the record with your name and reason. " +
                    "If the winner changes, players move in the bracket only while their next " +
                    "matches have not started.",
                color = CorrectionMuted,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            // Copied into a local so the branches and the confirm callback share one value for
            // this composition, which Kotlin can treat as non-null after the check.
            val chosenTournament = selectedTournamentId
            // Null when nothing is being edited, or when the edited id is no longer among the
            // observed completed matches. In both cases the match list is shown.
            val target = completed.matches.firstOrNull { it.matchId == editingMatchId }
            if (chosenTournament == null) {
                CorrectionTournamentPicker(directory) { tournament ->
                    selectedTournamentId = tournament.tournamentId
                    message = "Tap the match that needs fixing."
                }
            } else if (target != null) {
                // The arguments are positional and must follow CorrectionEditor's parameter order.
                // The score setters clamp to 0..raceTo; for example, with raceTo 7 a request for 8
                // stores 7. Reason input is cut to 180 characters.
                CorrectionEditor(
                    target,
                    scoreOne,
                    scoreTwo,
                    reason,
                    step,
                    saving,
                    { scoreOne = it.coerceIn(0, target.raceTo) },
                    { scoreTwo = it.coerceIn(0, target.raceTo) },
                    { reason = it.take(180) },
                    {
                        // This gate runs in order. The scores must pass the scorekeeper's finalize
                        // check for raceTo, and then the trimmed reason must have at least 5
                        // characters. Only then does step move to review. For example, a reason of
                        // "  typo  " trims to 4 characters and is refused.
                        when {
                            !CloudTournamentScorekeeper.canFinalize(
                                scoreOne,
                                scoreTwo,
                                target.raceTo,
                            ) -> message = "ONE PLAYER MUST REACH THE RACE TO ${target.raceTo}"
                            reason.trim().length < 5 -> message = "ENTER THE REASON FOR THIS CORRECTION"
                            else -> {
                                step = true
                                message = "CHECK THE CORRECTION BELOW, THEN CONFIRM."
                            }
                        }
                    },
                    { step = false },
                    {
                        // saving stays true until the repository calls back. The callback clears
                        // it first, so every outcome turns the controls back on.
                        saving = true
                        message = "SAVING CORRECTION…"
                        correctionRepository.correct(
                            chosenTournament,
                            target,
                            scoreOne,
                            scoreTwo,
                            reason,
                        ) { result ->
                            saving = false
                            // Results are handled in three ways. Null is success with a message
                            // built here. A string starting with "CORRECTED •" is success with the
                            // repository's own text. Anything else is an error that returns to the
                            // edit step with the scores and reason kept. For example, a correction
                            // to 6-7 that returns null shows "CORRECTED • <matchId> IS NOW 6-7 •
                            // PLAYER RECORDS UPDATED".
                            if (result == null) {
                                clearEditor(
                                    "CORRECTED • ${target.matchId} IS NOW $scoreOne-$scoreTwo • " +
                                        "PLAYER RECORDS UPDATED",
                                )
                            } else if (result.startsWith("CORRECTED •")) {
                                clearEditor(result)
                            } else {
                                step = false
                                message = result
                            }
                        }
                    },
                    { clearEditor("Correction cancelled. Nothing was changed.") },
                )
            } else {
                // The list states are checked in order: loading, then error, then empty. So an
                // error or an empty list is shown only after loading has finished.
                when {
                    completed.loading -> CircularProgressIndicator(color = CorrectionGreen)
                    completed.errorMessage != null ->
                        CorrectionMessage(completed.errorMessage.orEmpty(), CorrectionRed)
                    completed.matches.isEmpty() ->
                        CorrectionMessage("NO COMPLETED MATCHES YET", CorrectionGold)
                    else -> completed.matches.forEach { match ->
                        CompletedMatchCard(match) {
                            // Seeds the editor with the recorded score and clears any earlier
                            // reason and review step, so each correction starts from the stored
                            // result.
                            editingMatchId = match.matchId
                            scoreOne = match.playerOneScore
                            scoreTwo = match.playerTwoScore
                            reason = ""
                            step = false
                            message = "Set the correct score and say why."
                        }
                    }
                }
            }
            // The colour follows the text. A message starting with "CORRECTED" is green, any
            // lower-case letter makes it muted, and all-capital text is gold. "Correction
            // cancelled…" is muted because the prefix check is case-sensitive, and "SAVING
            // CORRECTION…" is gold.
            CorrectionMessage(
                message,
                when {
                    message.startsWith("CORRECTED") -> CorrectionGreen
                    message.any { it.isLowerCase() } -> CorrectionMuted
                    else -> CorrectionGold
                },
            )
            // Shown only on the match list, not in the picker or the editor.
            if (chosenTournament != null && target == null) {
                OutlinedButton(
                    onClick = {
                        selectedTournamentId = null
                        message = "Choose the tournament."
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, CorrectionBorder),
                ) { Text("CHANGE TOURNAMENT", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            }
            // Calls onBack directly, skipping the step-by-step Back handling above. Like Back, it
            // is disabled while saving.
            OutlinedButton(
                onClick = onBack,
                enabled = !saving,
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, CorrectionBorder),
            ) {
                Text(
                    text = "BACK TO DIRECTOR HOME",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Shows the directory's tournaments as buttons. Only LIVE and COMPLETE tournaments can be picked,
 * and each button hands its tournament to onSelect.
 */
@Composable
private fun CorrectionTournamentPicker(
    state: CloudDirectedTournamentState,
    onSelect: (CloudDirectedTournament) -> Unit,
) {
    val available = state.tournaments.filter {
        it.status == CloudTournamentStatus.LIVE || it.status == CloudTournamentStatus.COMPLETE
    }
    when {
        // Loading and error states come before the filtered list, so "no tournaments" is reported
        // only after a load without error.
        state.loading -> CircularProgressIndicator(color = CorrectionGreen)
        state.errorMessage != null -> CorrectionMessage(state.errorMessage.orEmpty(), CorrectionRed)
        available.isEmpty() ->
            CorrectionMessage("NO LIVE OR COMPLETED TOURNAMENTS", CorrectionGold)
        else -> available.forEach { tournament ->
            Button(
                onClick = { onSelect(tournament) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 70.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CorrectionGreen,
                    contentColor = Color(0xFF031108),
                ),
            ) {
                Column(Modifier.fillMaxWidth()) {
                    Text(tournament.name, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(
                        text = "${tournament.status.name} • ${tournament.venue}",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
private fun CompletedMatchCard(match: CloudTournamentMatch, onCorrect: () -> Unit) {
    // A tie is not a win for player one, so with equal scores such as 3-3 player two is
    // highlighted.
    val playerOneWon = match.playerOneScore > match.playerTwoScore
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CorrectionPanel),
        border = BorderStroke(1.dp, CorrectionBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${match.matchId} • ${match.roundLabel}", color = CorrectionMuted, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                "${match.playerOneName}  ${match.playerOneScore}",
                color = if (playerOneWon) CorrectionGreen else CorrectionText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                "${match.playerTwoName}  ${match.playerTwoScore}",
                color = if (playerOneWon) CorrectionText else CorrectionGreen,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            OutlinedButton(
                onClick = onCorrect,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, CorrectionGold),
            ) {
                Text("CORRECT THIS SCORE", fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

@Composable
private fun CorrectionEditor(
    match: CloudTournamentMatch,
    scoreOne: Int,
    scoreTwo: Int,
    reason: String,
    isReview: Boolean,
    isSaving: Boolean,
    onScoreOne: (Int) -> Unit,
    onScoreTwo: (Int) -> Unit,
    onReason: (String) -> Unit,
    onReview: () -> Unit,
    onEdit: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Gives the winner before and after the edit. Each is decided by the higher score, with ties
    // going to player two. Comparing the two picks the bracket text in the review step. For
    // example, recorded 7-5 corrected to 5-7 changes the winner from player one to player two.
    val previousWinner = if (match.playerOneScore > match.playerTwoScore) {
        match.playerOneName
    } else {
        match.playerTwoName
    }
    val nextWinner = if (scoreOne > scoreTwo) match.playerOneName else match.playerTwoName
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = CorrectionPanel),
        border = BorderStroke(1.dp, if (isReview) CorrectionRed else CorrectionGold),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "${match.matchId} • ${match.roundLabel} • RACE TO ${match.raceTo}",
                color = CorrectionMuted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "RECORDED: ${match.playerOneName} ${match.playerOneScore} – " +
                    "${match.playerTwoScore} ${match.playerTwoName}",
                color = CorrectionText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            // Edit step: the steppers and the reason field, then the review button, which runs the
            // caller's checks before step flips.
            if (!isReview) {
                // Each stepper gets the current score and raceTo, and its changes go through the
                // caller's clamp.
                ScoreStepper(match.playerOneName, scoreOne, match.raceTo, !isSaving, onScoreOne)
                ScoreStepper(match.playerTwoName, scoreTwo, match.raceTo, !isSaving, onScoreTwo)
                OutlinedTextField(
                    value = reason,
                    onValueChange = onReason,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Reason for correction") },
                    supportingText = { Text("5 CHARACTERS MINIMUM • SAVED WITH THE RECORD") },
                    singleLine = false,
                )
                Button(
                    onClick = onReview,
                    enabled = !isSaving,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CorrectionGold,
                        contentColor = Color(0xFF1A1200),
                    ),
                ) {
                    Text("REVIEW CORRECTED SCORE", fontSize = 19.sp, fontWeight = FontWeight.Black)
                }
            } else {
                // The review step shows the corrected score and reason read-only. Only CONFIRM
                // calls the repository.
                Text(
                    "CORRECTED: ${match.playerOneName} $scoreOne – $scoreTwo ${match.playerTwoName}",
                    color = CorrectionGreen,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    if (previousWinner == nextWinner) {
                        "$nextWinner still wins. Only the score changes; the bracket stays the " +
                            "same."
                    } else {
                        "THE WINNER CHANGES from $previousWinner to $nextWinner. Both players " +
                            "move to the correct next matches. If one of those matches has " +
                            "already started, the correction will be refused and nothing changes."
                    },
                    color = CorrectionText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 23.sp,
                )
                // Shows the trimmed reason. The confirm callback passes the reason text as stored,
                // without trimming.
                Text(
                    "REASON: ${reason.trim()}",
                    color = CorrectionMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Button(
                    onClick = onConfirm,
                    enabled = !isSaving,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CorrectionRed,
                        contentColor = Color.White,
                    ),
                ) {
                    // A spinner replaces the label while saving, and the button stays disabled.
                    if (isSaving) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = Color.White)
                    } else {
                        Text(
                            "CONFIRM CORRECTION",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
                OutlinedButton(
                    onClick = onEdit,
                    enabled = !isSaving,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                    border = BorderStroke(1.dp, CorrectionBorder),
                ) { Text("EDIT SCORE OR REASON", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
            }
            // Cancel appears on both steps and, like the other editor buttons, is disabled while
            // saving.
            OutlinedButton(
                onClick = onCancel,
                enabled = !isSaving,
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                border = BorderStroke(1.dp, CorrectionBorder),
            ) { Text("CANCEL • DO NOT CHANGE", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * One player's score row. The minus button is disabled at 0 and the plus button at raceTo. Each
 * press passes score - 1 or score + 1 to onChange without storing it here.
 */
@Composable
private fun ScoreStepper(
    name: String,
    score: Int,
    raceTo: Int,
    enabled: Boolean,
    onChange: (Int) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(name, Modifier.weight(1f), color = CorrectionText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        OutlinedButton(
            onClick = { onChange(score - 1) },
            enabled = enabled && score > 0,
            modifier = Modifier.size(64.dp, 56.dp),
            border = BorderStroke(1.dp, CorrectionBorder),
        ) { Text("−", fontSize = 24.sp, fontWeight = FontWeight.Black) }
        Text(score.toString(), color = CorrectionGold, fontSize = 28.sp, fontWeight = FontWeight.Black)
        OutlinedButton(
            onClick = { onChange(score + 1) },
            enabled = enabled && score < raceTo,
            modifier = Modifier.size(64.dp, 56.dp),
            border = BorderStroke(1.dp, CorrectionBorder),
        ) { Text("+", fontSize = 24.sp, fontWeight = FontWeight.Black) }
    }
}

@Composable
private fun CorrectionMessage(text: String, color: Color) {
    // Blank text draws nothing.
    if (text.isBlank()) return
    Text(text, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
}
