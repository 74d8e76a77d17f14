package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Also used as the disabled container colour for the finalise and assign buttons.
 */
private val OpsRaised = Color(0xFF162019)

private val OpsBorder = Color(0xFF294033)

private val OpsGreen = Color(0xFF49E58B)

private val OpsGold = Color(0xFFFFC857)

private val OpsBlue = Color(0xFF61B8FF)

private val OpsRed = Color(0xFFFF5964)

private val OpsText = Color(0xFFF5F8F6)

/**
 * Internal rather than private, so code outside this file can reuse the muted tone.
 */
internal val OpsMuted = Color(0xFFA6B3AA)

/**
 * Body of one match card, drawn inside the caller's column. Which buttons show depends only on
 * match.status, and every action is a callback, so this composable changes no state of its own
 * except the hoisted table name.
 */
@Composable
internal fun ColumnScope.operationalMatchCardContent(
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
                // The table text comes from tableLabel rather than from match, e.g. "TABLE 3 •
                // RACE TO 7".
                Text(
                    text = "TABLE $tableLabel • RACE TO ${match.raceTo}",
                    color = OpsMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                text = when {
                    // While a save is in flight the label reads SAVING…, but its colour still
                    // follows match.status.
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

        // Both score rows show in every status. Only scoreEditingEnabled decides whether their
        // buttons respond.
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

        when (match.status) {
            CloudTournamentMatchStatus.READY -> {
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
                OutlinedButton(
                    onClick = onPauseResume,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = enabled,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, OpsGold)
                ) {
                    // One button toggles both ways. LIVE offers pause, and PAUSED offers resume
                    // through the same onPauseResume.
                    Text(
                        text = if (match.status == CloudTournamentMatchStatus.LIVE) "PAUSE MATCH" else "RESUME MATCH",
                        fontWeight = FontWeight.Black
                    )
                }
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
            CloudTournamentMatchStatus.WAITING -> {
                Text(
                    text = "READY FOR A PHYSICAL TABLE",
                    color = OpsGold,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black
                )
                // tableName belongs to the caller, so typed text survives recomposition and can be
                // cleared by the caller after a successful assignment.
                OutlinedTextField(
                    value = tableName.value,
                    onValueChange = {
                        tableName.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Table name") }
                )
                Button(
                    onClick = {
                        onAssignTable(tableName.value)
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
            CloudTournamentMatchStatus.COMPLETE -> {
                // Player one's score comes first, so a 7 to 5 result reads "FINAL • 7-5".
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
