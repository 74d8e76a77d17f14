/*
 * Runs a practice league on one screen, with a tab row that selects tonight's match, the season
 * schedule, the standings table or the rulebook. The starting table comes from LeagueNightEngine
 * once for as long as the composable stays in the composition. Tonight's home and away teams are
 * fixed from that table. Each reported score replaces the standings list with the list the engine
 * returns, and the standings tab reads that same list, so a result shows there at once. The tab
 * and score text survive configuration changes, but standings and the result message are plain
 * remembered state and start over.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Practice league simulator: tonight's demo match, the demo season schedule, the demo standings
 * and the rulebook. Everything lives in memory on the demo teams; nothing is written to the cloud.
 */
@Composable
fun LeagueCenterScreen() {
    var tab by rememberSaveable { mutableStateOf(LeagueCenterTab.TONIGHT) }
    // Tonight's match is the top two teams of the starting table, home first.
    val start = remember { LeagueNightEngine.startingStandings() }
    // The starting table must hold at least two teams. Home and away stay the same teams even
    // after reported results reorder the standings.
    val home = start[0]
    val away = start[1]
    // Results accumulate here: each report starts from the latest list, not from the starting
    // table.
    var standings by remember { mutableStateOf(start) }
    // Saved across configuration changes, unlike standings, so a typed score can outlive the table
    // it was typed against.
    var homeScore by rememberSaveable { mutableStateOf("") }
    var awayScore by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("PRACTICE LEAGUE SIMULATOR", color = RulebookText, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Draws one equal-width button per enum entry, in declaration order. The selected tab
            // gets a thicker border and a green label.
            LeagueCenterTab.entries.forEach { entry ->
                OutlinedButton(
                    onClick = { tab = entry },
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(if (tab == entry) 2.dp else 1.dp, if (tab == entry) RulebookGreen else RulebookMuted),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(entry.name, color = if (tab == entry) RulebookGreen else RulebookMuted, fontSize = 10.sp, fontWeight = FontWeight.Black, maxLines = 1)
                }
            }
        }

        when (tab) {
            LeagueCenterTab.TONIGHT -> SimulatorPanel {
                Text("TONIGHT • PRACTICE MATCH", color = RulebookGold, fontSize = 12.sp, fontWeight = FontWeight.Black)
                Text("${home.teamName} vs ${away.teamName}", color = RulebookText, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    // Only digits are kept, at most two, so typing "1a23" stores "12". Any edit
                    // clears the previous result message.
                    OutlinedTextField(
                        value = homeScore,
                        onValueChange = { homeScore = it.filter(Char::isDigit).take(2); message = null },
                        modifier = Modifier.weight(1f),
                        label = { Text(home.teamName) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    OutlinedTextField(
                        value = awayScore,
                        onValueChange = { awayScore = it.filter(Char::isDigit).take(2); message = null },
                        modifier = Modifier.weight(1f),
                        label = { Text(away.teamName) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
                // An empty score becomes -1 so that the engine refuses it instead of counting it
                // as zero. For example, home "7" with away blank calls reportMatch(..., 7, -1);
                // that throws, and the exception message is shown uppercased.
                Button(onClick = {
                    // The engine refuses draws, negative scores and unknown teams; its message is shown.
                    message = runCatching {
                        // standings is assigned only when reportMatch returns normally. If it
                        // throws, the list keeps its previous value.
                        standings = LeagueNightEngine.reportMatch(
                            standings,
                            home.teamId,
                            away.teamId,
                            homeScore.toIntOrNull() ?: -1,
                            awayScore.toIntOrNull() ?: -1
                        )
                        "RESULT REPORTED • STANDINGS UPDATED"
                    }.getOrElse { it.message?.uppercase() ?: "RESULT COULD NOT BE REPORTED" }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("REPORT PRACTICE RESULT", fontWeight = FontWeight.Black)
                }
                message?.let {
                    // Success is recognised by the text prefix, so the success string and this
                    // check must be changed together.
                    Text(it, color = if (it.startsWith("RESULT REPORTED")) RulebookGreen else RulebookGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            LeagueCenterTab.SCHEDULE -> LeagueSeasonContent()
            LeagueCenterTab.STANDINGS -> SimulatorPanel {
                Text("STANDINGS • PRACTICE TABLE", color = RulebookGold, fontSize = 12.sp, fontWeight = FontWeight.Black)
                // Teams are listed in the order the engine returned them, and index + 1 is the
                // rank shown.
                standings.forEachIndexed { index, standing ->
                    Text(
                        "${index + 1}. ${standing.teamName} • ${LeagueNightEngine.recordLabel(standing)} • ${standing.points} PTS • ${standing.racksWon} RACKS",
                        color = RulebookText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            LeagueCenterTab.RULES -> RealEightBallRulebookContent()
        }

        Text(
            "SIMULATOR DATA IS PRACTICE ONLY",
            modifier = Modifier.fillMaxWidth(),
            color = RulebookMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun SimulatorPanel(content: @Composable () -> Unit) {
    // A dark rounded card the full width of the screen. The caller's content is laid out in a
    // padded column with 8 dp gaps.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF0D1711),
        border = BorderStroke(1.dp, Color(0xFF294333))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = { content() }
        )
    }
}
