package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colours are ARGB with alpha FF, so every panel and text colour here is fully opaque.
 */
private val OpsPanel = Color(0xFF101713)
private val OpsBorder = Color(0xFF294033)
private val OpsGreen = Color(0xFF49E58B)
private val OpsGold = Color(0xFFFFC857)
private val OpsRed = Color(0xFFFF5964)
private val OpsText = Color(0xFFF5F8F6)
private val OpsMuted = Color(0xFFA6B3AA)

// The operational tournament picker shows a loading indicator, an error or empty message,
// or a card for each directed tournament.
@Composable
private fun OperationalTournamentPicker(
    state: CloudDirectedTournamentState,
    onSelect: (CloudDirectedTournament) -> Unit
) {
    // Branch order sets priority: loading hides any error or list, and an error wins over an empty
    // list, so an empty result with an error never shows the "none found" message.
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
                        // Blank venue or city is turned into null so listOfNotNull drops it and no
                        // stray separator appears; status is always present, so the line is never
                        // empty. With venue "Hutch", a blank city and status LIVE, this reads
                        // "Hutch • LIVE".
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
                        }
                    }
                }
            }
        }
    }
}
