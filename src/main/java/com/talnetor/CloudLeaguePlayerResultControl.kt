/*
 * A Compose form for entering the two final scores of a cloud league match and submitting them as
 * the official result. Digit-only fields feed the finalize click handler, which parses both
 * scores, builds a CloudLeagueResultInput and checks it in order: both scores present,
 * CloudLeagueContract.validateResult, then CloudLeaguePlayerResultEntryContract.canFinalize on the
 * match status. Only when all three pass does it set saving and call the repository's
 * finalizeResult. The callback then clears saving and shows either the returned error or a success
 * line, and while saving is true the fields and both buttons are disabled.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CloudLeaguePlayerResultControl(
    leagueId: String,
    match: CloudLeagueMatchRecord,
    onClose: () -> Unit
) {
    // Remembered with no key, so one repository instance is kept across recompositions, even when
    // a different match is passed in.
    val repository = remember { CloudLeagueResultRepository() }
    // This and the next three states are keyed on matchId, so opening another match resets the
    // scores, the saving flag and the message.
    var scoreOneText by remember(match.matchId) { mutableStateOf("") }
    var scoreTwoText by remember(match.matchId) { mutableStateOf("") }
    var saving by remember(match.matchId) { mutableStateOf(false) }
    var message by remember(match.matchId) { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("OFFICIAL PLAYER RESULT", color = LeagueCommandGreen, fontSize = 21.sp, fontWeight = FontWeight.Black)
        Text(
            "${match.playerOneName.uppercase()} vs ${match.playerTwoName.uppercase()} • RACE TO ${match.raceTo}",
            color = LeagueCommandText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 24.sp
        )
        Text(
            "This is the authoritative result. Once finalized it updates the match, My Match and the selected season/division standings transactionally. It cannot be counted twice.",
            color = LeagueCommandMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp
        )

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // Only digits are kept, and at most three of them, so "1a23" becomes "123" and "1234"
            // becomes "123". The parsed score therefore stays within 0 to 999, and any edit clears
            // the current message.
            OutlinedTextField(
                value = scoreOneText,
                onValueChange = { scoreOneText = it.filter(Char::isDigit).take(3); message = null },
                modifier = Modifier.weight(1f),
                enabled = !saving,
                label = { Text(match.playerOneName.uppercase()) },
                supportingText = { Text(match.playerOneId) },
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            OutlinedTextField(
                value = scoreTwoText,
                onValueChange = { scoreTwoText = it.filter(Char::isDigit).take(3); message = null },
                modifier = Modifier.weight(1f),
                enabled = !saving,
                label = { Text(match.playerTwoName.uppercase()) },
                supportingText = { Text(match.playerTwoId) },
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }

        // The colour depends on the prefix: only text starting with "SUCCESS" is green, while
        // validation and repository errors are red.
        message?.let { Text(it, color = if (it.startsWith("SUCCESS")) LeagueCommandGreen else LeagueCommandRed, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 22.sp, modifier = Modifier.fillMaxWidth()) }

        // A field left empty makes toIntOrNull return null, which stops the handler at the first
        // check.
        Button(onClick = {
            val scoreOne = scoreOneText.toIntOrNull()
            val scoreTwo = scoreTwoText.toIntOrNull()
            if (scoreOne == null || scoreTwo == null) {
                message = "ENTER BOTH FINAL SCORES"
                return@Button
            }
            val input = CloudLeagueResultInput(
                match.matchId,
                match.playerOneId,
                match.playerTwoId,
                match.playerOneName,
                match.playerTwoName,
                scoreOne,
                scoreTwo,
                match.raceTo
            )
            CloudLeagueContract.validateResult(input)?.let {
                // validateResult returns null when the input is acceptable; otherwise its text is
                // shown exactly as returned.
                message = it
                return@Button
            }
            if (!CloudLeaguePlayerResultEntryContract.canFinalize(match.status)) {
                // The button is already disabled for other statuses, but the status is checked
                // again here before saving starts.
                message = "MATCH MUST BE READY, LIVE OR PAUSED"
                return@Button
            }
            saving = true
            message = null
            repository.finalizeResult(leagueId, input) { error ->
                saving = false
                // A null error means the finalize succeeded, and only then is the analytics event
                // recorded and the success text shown.
                message = error ?: run {
                    BilliardHutchAnalytics.resultFinalized(CloudLeagueParticipantType.PLAYER, "PLAYER_MATCH")
                    "SUCCESS • OFFICIAL RESULT FINALIZED"
                }
            }
        }, enabled = !saving && CloudLeaguePlayerResultEntryContract.canFinalize(match.status), modifier = Modifier.fillMaxWidth()) {
            Text(if (saving) "FINALIZING…" else "FINALIZE OFFICIAL RESULT", fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        // Closing is blocked while a finalize request is still pending.
        OutlinedButton(onClick = onClose, enabled = !saving, modifier = Modifier.fillMaxWidth()) { cancelButtonContent() }
    }
}

/** Content of the control's close button; the same words as the team-night twin control. */
@Composable
private fun cancelButtonContent() {
    Text("RETURN TO WAR ROOM")
}
