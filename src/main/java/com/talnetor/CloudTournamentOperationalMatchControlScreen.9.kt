package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.take

private val OpsRaised = Color(0xFF162019)
private val OpsBorder = Color(0xFF294033)
private val OpsGreen = Color(0xFF49E58B)
private val OpsGold = Color(0xFFFFC857)
private val OpsBlue = Color(0xFF61B8FF)
private val OpsText = Color(0xFFF5F8F6)

@Composable
private fun RowScope.operationalMatchCardPauseLabel(
    match: CloudTournamentMatch
) {
    // The label tracks the current status. Only PAUSED reads "RESUME MATCH"; every other status
    // reads "PAUSE MATCH".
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
 * Extra characters are dropped silently, so a pasted 30-character name keeps its first 24.
 */
private fun operationalMatchCardTableNameChange(
    tableName: MutableState<String>,
    value: String
) {
    // Table names are capped at 24 characters
    tableName.value = value.take(24)
}

/**
 * This sends the text as it stands when tapped, with no trimming and no check for an empty name.
 */
private fun operationalMatchCardAssignTable(
    onAssignTable: (String) -> Unit,
    tableName: MutableState<String>
) {
    onAssignTable(tableName.value)
}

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
            // The name takes whatever width is left, which pushes the buttons and score to the
            // right edge.
            Text(
                name,
                modifier = Modifier.weight(1f),
                color = OpsText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            // Both buttons share one enabled flag. No score limit is applied here, so the
            // callbacks own any bound.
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

@Composable
private fun OperationalMessage(
    text: String,
    accent: Color = OpsBlue
) {
    // The single accent tints both the fill (7% alpha) and the border (70% alpha).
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
