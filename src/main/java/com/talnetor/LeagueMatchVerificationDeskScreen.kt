package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used only for VERIFIED_PARTIAL, in both the list card and the editor choice.
 */
private val VerificationOrange = Color(0xFFFF9F43)

/**
 * Lists a league's matches and lets a single selected match have its verification evidence edited
 * and saved.
 */
@Composable
fun LeagueMatchVerificationDeskScreen(
    league: CloudLeagueSummary,
    onBack: () -> Unit,
    repository: CloudLeagueMatchVerificationDeskRepository = remember { CloudLeagueMatchVerificationDeskRepository() }
) {
    val leagueId = league.leagueId
    // All screen state is keyed on leagueId, so opening another league starts with an empty list,
    // no selection and loading shown.
    var rows by remember(leagueId) { mutableStateOf<List<LeagueMatchVerificationRow>>(emptyList()) }
    var selectedMatchId by remember(leagueId) { mutableStateOf<String?>(null) }
    var loading by remember(leagueId) { mutableStateOf(true) }
    var saving by remember(leagueId) { mutableStateOf(false) }
    var statusMessage by remember(leagueId) { mutableStateOf<String?>(null) }
    // Bumping this relaunches the load effect below. The Refresh button and a successful save both
    // bump it. It restarts at 0 when the league changes.
    var refreshToken by remember(leagueId) { mutableStateOf(0) }

    LaunchedEffect(leagueId, refreshToken) {
        loading = true
        statusMessage = null
        // A null row list is treated as empty. A null error clears the status card, and any error
        // text replaces it.
        repository.loadMatches(leagueId) { loadedRows: List<LeagueMatchVerificationRow>?, error: String? ->
            rows = loadedRows.orEmpty()
            // If the selected match is missing after a reload, the selection is dropped so the
            // editor closes instead of pointing at a stale row.
            if (selectedMatchId != null && rows.none { it.matchId == selectedMatchId }) {
                selectedMatchId = null
            }
            statusMessage = error
            loading = false
        }
    }

    // This is worked out again on every recomposition. It is null when nothing is selected or the
    // id is gone, and then the editor is hidden.
    val selected = rows.firstOrNull { it.matchId == selectedMatchId }

    Surface(modifier = Modifier.fillMaxSize(), color = LeagueCommandBackground) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp), border = BorderStroke(2.dp, LeagueCommandGold), shape = RoundedCornerShape(14.dp)) {
                Text(text = "◀ BACK TO COMMISSIONER COMMAND", color = LeagueCommandGold, fontWeight = FontWeight.Black)
            }
            Text(text = "MATCH VERIFICATION DESK", color = LeagueCommandText, fontSize = 30.sp, fontWeight = FontWeight.Black, lineHeight = 35.sp)
            Text(text = "Attach the real stream evidence to the real league match. This is what feeds the Integrity Center.", color = LeagueCommandMuted, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
            VerificationNotice(title = "EVIDENCE, NOT ACCUSATION", body = "Verification tells BilliardHutch what evidence exists for a match. It does not decide whether anyone sandbagged.", accent = LeagueCommandGreen)

            // Only a message starting with "SUCCESS" shows in green. Every other message,
            // including repository errors, shows as STATUS in red.
            statusMessage?.let { message: String ->
                VerificationNotice(title = if (message.startsWith("SUCCESS")) "SUCCESS" else "STATUS", body = message, accent = if (message.startsWith("SUCCESS")) LeagueCommandGreen else LeagueCommandRed)
            }

            // Refresh is disabled while a load or save is running, so a reload cannot start
            // mid-save.
            OutlinedButton(onClick = { refreshToken += 1 }, modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp), enabled = !loading && !saving, border = BorderStroke(2.dp, LeagueCommandBlue), shape = RoundedCornerShape(14.dp)) {
                Text(text = if (loading) "LOADING MATCHES…" else "REFRESH MATCH LIST", color = LeagueCommandBlue, fontSize = 17.sp, fontWeight = FontWeight.Black)
            }

            // This waits for loading to finish, so the empty notice does not flash while the first
            // load runs.
            if (rows.isEmpty() && !loading) {
                VerificationNotice(title = "NO LEAGUE MATCHES YET", body = "Create scheduled league matches first. They will appear here automatically for verification.", accent = LeagueCommandGold)
            }

            rows.forEach { row: LeagueMatchVerificationRow ->
                val selectedRow = row.matchId == selectedMatchId
                // Tapping the selected row again closes its editor. Any selection change clears
                // the status message.
                MatchVerificationListCard(row = row, selected = selectedRow, onSelect = { selectedMatchId = if (row.matchId == selectedMatchId) null else row.matchId; statusMessage = null })
            }

            selected?.let { row: LeagueMatchVerificationRow ->
                VerificationEditor(leagueId = leagueId, row = row, saving = saving, onSave = { status: HutchMatchVerificationStatus, url: String, recording: String, note: String, vision: Boolean ->
                    saving = true
                    statusMessage = null
                    repository.saveVerification(leagueId = leagueId, row = row, verificationStatus = status, streamUrl = url, recordingReference = recording, operatorNote = note, visionEvidenceReady = vision) { error: String? ->
                        saving = false
                        if (error == null) {
                            // This must keep the "SUCCESS" prefix to show in green above.
                            statusMessage = "SUCCESS • MATCH ${row.matchId} VERIFICATION SAVED"
                            // A successful save reloads the list so the cards show the stored
                            // status.
                            refreshToken += 1
                        } else {
                            statusMessage = error
                        }
                    }
                })
            }
        }
    }
}

/**
 * One match in the list. A thicker border marks the selected row, and the accent colour follows
 * the row's saved verification status.
 */
@Composable
private fun MatchVerificationListCard(row: LeagueMatchVerificationRow, selected: Boolean, onSelect: () -> Unit) {
    val accent = verificationAccent(row.verificationStatus)
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel), border = BorderStroke(if (selected) 3.dp else 1.dp, accent)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(text = "${row.playerOneName} vs ${row.playerTwoName}", color = LeagueCommandText, fontSize = 20.sp, fontWeight = FontWeight.Black, lineHeight = 25.sp)
            // A blank venue shows as "VENUE NOT SET" and a blank table as "?".
            Text(text = (row.venue.ifBlank { "VENUE NOT SET" }) + " • TABLE " + row.tableName.ifBlank { "?" }, color = LeagueCommandMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Underscores become spaces, for example VERIFIED_STREAMED shows as "VERIFIED
            // STREAMED", followed by the match status name.
            Text(text = row.verificationStatus.name.replace('_', ' ') + " • MATCH " + row.status.name, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black)
            OutlinedButton(onClick = onSelect, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), border = BorderStroke(2.dp, accent), shape = RoundedCornerShape(12.dp)) {
                Text(text = if (selected) "CLOSE VERIFICATION EDITOR" else "VERIFY THIS MATCH", color = accent, fontSize = 16.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Editor for one match. It keeps local drafts and only hands them to onSave when Save is pressed.
 */
@Composable
private fun VerificationEditor(leagueId: String, row: LeagueMatchVerificationRow, saving: Boolean, onSave: (HutchMatchVerificationStatus, String, String, String, Boolean) -> Unit) {
    // The drafts are keyed on matchId. Picking another match reseeds them from that row, but a
    // reload of the same match keeps unsaved edits.
    var verificationStatus by remember(row.matchId) { mutableStateOf(row.verificationStatus) }
    var streamUrl by remember(row.matchId) { mutableStateOf(row.streamUrl) }
    var recordingReference by remember(row.matchId) { mutableStateOf(row.recordingReference) }
    var operatorNote by remember(row.matchId) { mutableStateOf(row.operatorNote) }
    var visionReady by remember(row.matchId) { mutableStateOf(row.visionEvidenceReady) }

    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel), border = BorderStroke(2.dp, LeagueCommandBlue)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text = "VERIFY MATCH", color = LeagueCommandBlue, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(text = row.matchId, color = LeagueCommandMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(text = "EVIDENCE STATUS", color = LeagueCommandGold, fontSize = 16.sp, fontWeight = FontWeight.Black)
            VerificationChoice(label = "VERIFIED STREAMED", selected = verificationStatus == HutchMatchVerificationStatus.VERIFIED_STREAMED, accent = LeagueCommandGreen) { verificationStatus = HutchMatchVerificationStatus.VERIFIED_STREAMED }
            VerificationChoice(label = "VERIFIED PARTIAL", selected = verificationStatus == HutchMatchVerificationStatus.VERIFIED_PARTIAL, accent = VerificationOrange) { verificationStatus = HutchMatchVerificationStatus.VERIFIED_PARTIAL }
            VerificationChoice(label = "SCORE ONLY", selected = verificationStatus == HutchMatchVerificationStatus.SCORE_ONLY, accent = LeagueCommandGold) { verificationStatus = HutchMatchVerificationStatus.SCORE_ONLY }
            VerificationChoice(label = "OPERATOR VERIFIED", selected = verificationStatus == HutchMatchVerificationStatus.OPERATOR_VERIFIED, accent = LeagueCommandBlue) { verificationStatus = HutchMatchVerificationStatus.OPERATOR_VERIFIED }
            VerificationChoice(label = "PENDING", selected = verificationStatus == HutchMatchVerificationStatus.PENDING, accent = LeagueCommandMuted) { verificationStatus = HutchMatchVerificationStatus.PENDING }

            OutlinedTextField(value = streamUrl, onValueChange = { streamUrl = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Stream URL") }, singleLine = true)
            OutlinedTextField(value = recordingReference, onValueChange = { recordingReference = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Recording reference") }, singleLine = true)
            OutlinedTextField(value = operatorNote, onValueChange = { operatorNote = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Operator note") }, minLines = 3)
            OutlinedButton(onClick = { visionReady = !visionReady }, modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp), border = BorderStroke(2.dp, if (visionReady) LeagueCommandGreen else LeagueCommandGold), shape = RoundedCornerShape(12.dp)) {
                Text(text = if (visionReady) "HUTCH VISION EVIDENCE READY ✓" else "HUTCH VISION EVIDENCE NOT READY", color = if (visionReady) LeagueCommandGreen else LeagueCommandGold, fontSize = 16.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            }

            // The three text fields are trimmed before saving, so whitespace-only input is sent as
            // an empty string. Saving is blocked while a save is running.
            OutlinedButton(onClick = { onSave(verificationStatus, streamUrl.trim(), recordingReference.trim(), operatorNote.trim(), visionReady) }, modifier = Modifier.fillMaxWidth().heightIn(min = 68.dp), enabled = !saving, border = BorderStroke(3.dp, LeagueCommandGreen), shape = RoundedCornerShape(14.dp)) {
                Text(text = if (saving) "SAVING…" else "SAVE MATCH EVIDENCE", color = LeagueCommandGreen, fontSize = 19.sp, fontWeight = FontWeight.Black)
            }
            // This shows at most the first 18 characters of the league id. Shorter ids are shown
            // whole.
            Text(text = "League ${leagueId.take(18)} • Saving evidence never auto-sanctions a player.", color = LeagueCommandMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
        }
    }
}

/**
 * One status option. The selected option gets a thicker border and a check mark.
 */
@Composable
private fun VerificationChoice(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), border = BorderStroke(if (selected) 3.dp else 1.dp, accent), shape = RoundedCornerShape(12.dp)) {
        Text(text = if (selected) "$label ✓" else label, color = accent, fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Titled card used for fixed notices and for the status message.
 */
@Composable
private fun VerificationNotice(title: String, body: String, accent: Color) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel), border = BorderStroke(1.dp, accent)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(text = title, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(text = body, color = LeagueCommandText, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp)
        }
    }
}

/**
 * This when has no else branch, so a new HutchMatchVerificationStatus value will not compile until
 * it gets a colour here. Keep these colours in line with the editor choices.
 */
private fun verificationAccent(status: HutchMatchVerificationStatus): Color = when (status) {
    HutchMatchVerificationStatus.VERIFIED_STREAMED -> LeagueCommandGreen
    HutchMatchVerificationStatus.VERIFIED_PARTIAL -> VerificationOrange
    HutchMatchVerificationStatus.SCORE_ONLY -> LeagueCommandGold
    HutchMatchVerificationStatus.OPERATOR_VERIFIED -> LeagueCommandBlue
    HutchMatchVerificationStatus.PENDING -> LeagueCommandMuted
}
