package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val OpsPanel = Color(0xFF101713)
private val OpsBorder = Color(0xFF294033)
private val OpsGreen = Color(0xFF49E58B)
private val OpsGold = Color(0xFFFFC857)
private val OpsBlue = Color(0xFF61B8FF)
private val OpsRed = Color(0xFFFF5964)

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
    val complete = match.status == CloudTournamentMatchStatus.COMPLETE
    // A pending write, a block, or a complete status locks every match control.
    val enabled = !writing && !blocked && !complete
    val canFinalize = CloudTournamentScorekeeper.canFinalize(match.playerOneScore, match.playerTwoScore, match.raceTo)
    // Scores can only change while the match is running or paused.
    val scoreEditingEnabled = enabled &&
        (match.status == CloudTournamentMatchStatus.LIVE || match.status == CloudTournamentMatchStatus.PAUSED)
    // A blank canonical label shows as UNASSIGNED.
    val tableLabel = CloudTournamentTableReservationContract.canonicalLabel(match.tableName).ifBlank { "UNASSIGNED" }
    // Keyed by matchId, so a draft table name never carries over when this card shows another
    // match, and it survives recreation. It starts empty rather than showing the current table.
    var tableName by rememberSaveable(match.matchId) { mutableStateOf("") }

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
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(match.matchId)
            Text("Table $tableLabel")
            Text("${match.playerOneScore} - ${match.playerTwoScore} (race to ${match.raceTo})")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onPlayerOneMinus, enabled = scoreEditingEnabled) { Text("P1 -") }
                Button(onClick = onPlayerOnePlus, enabled = scoreEditingEnabled) { Text("P1 +") }
                OutlinedButton(onClick = onPlayerTwoMinus, enabled = scoreEditingEnabled) { Text("P2 -") }
                Button(onClick = onPlayerTwoPlus, enabled = scoreEditingEnabled) { Text("P2 +") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Start and Pause/Resume check no status beyond complete, so they stay enabled for
                // WAITING and READY too.
                Button(onClick = onStart, enabled = enabled) { Text("Start") }
                OutlinedButton(onClick = onPauseResume, enabled = enabled) {
                    // Only PAUSED shows Resume. Every other status shows Pause.
                    Text(if (match.status == CloudTournamentMatchStatus.PAUSED) "Resume" else "Pause")
                }
                // Finalize also needs the scorekeeper to accept the current scores against raceTo.
                Button(onClick = onFinalize, enabled = enabled && canFinalize) { Text("Finalize") }
            }
            // Only a pending write disables table entry, so a table can still be assigned while
            // the match is blocked or complete.
            OutlinedTextField(
                value = tableName,
                onValueChange = { tableName = it },
                enabled = !writing,
                label = { Text("Table") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedButton(
                onClick = { onAssignTable(tableName) },
                enabled = !writing && tableName.isNotBlank(),
            ) { Text("Assign table") }
        }
    }
}
