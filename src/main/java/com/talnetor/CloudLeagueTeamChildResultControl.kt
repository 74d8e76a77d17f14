/*
 * Shows a form for entering the two players' final scores for one player-versus-player match
 * inside a team night, then finalizes that match through a repository. The score texts, a saving
 * flag and a status message are Compose state keyed on match.matchId, so they reset when a
 * different match is shown. Pressing finalize parses both scores, runs the result contract's
 * validation, then rechecks the entry contract against the match status and team ids. Only then
 * does it call the repository, whose callback clears the saving flag and shows either a success
 * line or the returned error.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The team night result itself is not written here; the submitted input carries only the match id,
 * the two scores and the match's race length.
 */
@Composable
fun CloudLeagueTeamChildResultControl(
    leagueId: String,
    match: CloudLeagueMatchRecord,
    onClose: () -> Unit,
) {
    // The repository has no remember key, so the same instance is kept across recompositions and
    // across changes of match.
    val repository = remember { CloudLeagueTeamChildResultRepository() }
    // These entries are keyed on matchId, so stale scores or messages from another match are
    // discarded.
    var scoreOneText by remember(match.matchId) { mutableStateOf("") }
    var scoreTwoText by remember(match.matchId) { mutableStateOf("") }
    // While true, this locks both score fields, the finalize button and the return button until
    // the repository callback runs.
    var saving by remember(match.matchId) { mutableStateOf(false) }
    // Null hides the message row. Both validation errors and repository errors are stored here as
    // plain text.
    var message by remember(match.matchId) { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "TEAM NIGHT PLAYER RESULT",
            color = LeagueCommandGreen,
            fontSize = 21.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = "${match.playerOneName.uppercase()} vs ${match.playerTwoName.uppercase()} \u2022 " +
                "RACE TO ${match.raceTo}",
            color = LeagueCommandText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 24.sp,
        )
        Text(
            text = "This completes only this player-v-player child match and refreshes My Match. " +
                "It does NOT award a team standings win. The parent team night owns the official " +
                "standings result.",
            color = LeagueCommandMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The filter keeps only digits and at most three of them, so "1a2 34" becomes "123".
            // Any edit also clears the current message.
            OutlinedTextField(
                value = scoreOneText,
                onValueChange = { value ->
                    scoreOneText = value.filter(Char::isDigit).take(3)
                    message = null
                },
                modifier = Modifier.weight(1f),
                enabled = !saving,
                label = { Text(match.playerOneName.uppercase()) },
                supportingText = { Text(match.playerOneId) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = scoreTwoText,
                onValueChange = { value ->
                    scoreTwoText = value.filter(Char::isDigit).take(3)
                    message = null
                },
                modifier = Modifier.weight(1f),
                enabled = !saving,
                label = { Text(match.playerTwoName.uppercase()) },
                supportingText = { Text(match.playerTwoId) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }

        // Colour is chosen only by the "SUCCESS" prefix, so the success text set in the callback
        // must keep that prefix to show green.
        message?.let { value ->
            Text(
                text = value,
                modifier = Modifier.fillMaxWidth(),
                color = if (value.startsWith("SUCCESS")) LeagueCommandGreen else LeagueCommandRed,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
        }

        Button(
            onClick = {
                val scoreOne = scoreOneText.toIntOrNull()
                val scoreTwo = scoreTwoText.toIntOrNull()
                if (scoreOne == null || scoreTwo == null) {
                    // Because input is already limited to at most three digits, toIntOrNull
                    // returns null here only when a field is empty.
                    message = "ENTER BOTH FINAL SCORES"
                    return@Button
                }
                val input = CloudLeagueTeamChildResultInput(
                    matchId = match.matchId,
                    scoreOne = scoreOne,
                    scoreTwo = scoreTwo,
                    raceTo = match.raceTo,
                )
                val validationError = CloudLeagueTeamChildResultContract.validate(input)
                if (validationError != null) {
                    // The contract's error text is shown unchanged, and the match status check
                    // below is skipped.
                    message = validationError
                    return@Button
                }
                if (
                    !CloudLeagueTeamChildResultEntryContract.canShow(
                        participantType = CloudLeagueParticipantType.TEAM,
                        status = match.status,
                        teamOneId = match.teamOneId,
                        teamTwoId = match.teamTwoId,
                    )
                ) {
                    // This repeats the check used for the button's enabled state, so a click is
                    // refused under the same conditions.
                    message = "TEAM CHILD MATCH MUST BE READY, LIVE OR PAUSED"
                    return@Button
                }
                saving = true
                message = null
                repository.finalizeChildResult(
                    leagueId = leagueId,
                    input = input,
                ) { error ->
                    saving = false
                    // This callback runs on success and on failure, and saving is reset in both
                    // cases. Analytics is recorded only when error is null.
                    message = if (error == null) {
                        BilliardHutchAnalytics.resultFinalized(
                            participantType = CloudLeagueParticipantType.TEAM,
                            scope = "TEAM_CHILD",
                        )
                        "SUCCESS \u2022 PLAYER MATCH COMPLETE \u2022 TEAM STANDINGS UNCHANGED"
                    } else {
                        // A non-null error string from the repository becomes the message, and
                        // since it lacks the "SUCCESS" prefix it is drawn in red.
                        error
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving && CloudLeagueTeamChildResultEntryContract.canShow(
                participantType = CloudLeagueParticipantType.TEAM,
                status = match.status,
                teamOneId = match.teamOneId,
                teamTwoId = match.teamTwoId,
            ),
        ) {
            // The label follows the saving flag, so it reads as in progress for the whole time the
            // button is disabled by a pending save.
            Text(
                if (saving) "FINALIZING PLAYER MATCH\u2026" else "FINALIZE PLAYER MATCH",
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
        }

        // Closing is blocked while saving, so the callback does not land after the user has left
        // this screen.
        OutlinedButton(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) { Text("RETURN TO WAR ROOM") }
    }
}
