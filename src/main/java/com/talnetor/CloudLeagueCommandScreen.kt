/*
 * Renders a league operator's command deck: a column of six outlined shortcut buttons above
 * CloudLeagueCommandContent, and replaces the whole screen with one sub-screen when its button is
 * tapped. Navigation is held in six local boolean flags remembered per league ID; a button sets
 * one flag, and the when block shows the first flag that is true. Each sub-screen's onBack clears
 * its own flag, which returns to the deck, while the caller's onBack reaches only the embedded
 * content. The launch readiness screen can also jump straight to join requests or the schedule
 * center.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/*
 Tournament Director command deck layout.
 Shows the operator shortcut buttons above CloudLeagueCommandContent and switches to the selected sub-screen.
*/

@Composable
fun CloudLeagueCommandScreen(
    league: CloudLeagueSummary,
    onBack: () -> Unit
) {
    // Each flag is keyed on league.leagueId, so passing in a different league recreates all six as
    // false and the deck reopens instead of showing a sub-screen left over from the previous
    // league.
    var showLaunchReadiness by remember(league.leagueId) { mutableStateOf(false) }
    var showScheduleCenter by remember(league.leagueId) { mutableStateOf(false) }
    var showJoinRequests by remember(league.leagueId) { mutableStateOf(false) }
    var showSmartTables by remember(league.leagueId) { mutableStateOf(false) }
    var showIntegrityCenter by remember(league.leagueId) { mutableStateOf(false) }
    var showVerificationDesk by remember(league.leagueId) { mutableStateOf(false) }

    when {
        // Branches are tested top to bottom, so if more than one flag were true the earliest one
        // listed would win. The two hand-off callbacks clear showLaunchReadiness before they set
        // the target flag; without that clear, this first branch would still match and the target
        // screen would never appear.
        showLaunchReadiness -> RealEightBallLaunchReadinessScreen(
            league = league,
            onBack = { showLaunchReadiness = false },
            onOpenJoinRequests = {
                showLaunchReadiness = false
                showJoinRequests = true
            },
            onOpenScheduleCenter = {
                showLaunchReadiness = false
                showScheduleCenter = true
            }
        )
        // This screen and the ones below return to the deck by clearing only their own flag, and
        // none of them can open another sub-screen.
        showScheduleCenter -> CloudLeagueScheduleCenterScreen(
            league = league,
            onBack = { showScheduleCenter = false }
        )
        showJoinRequests -> LeagueJoinRequestsScreen(
            league = league,
            onBack = { showJoinRequests = false }
        )
        showSmartTables -> BilliardHutchSmartTableManagerScreen(
            league = league,
            onBack = { showSmartTables = false }
        )
        showIntegrityCenter -> LeagueOperatorIntegrityLiveCenterScreen(
            league = league,
            onBack = { showIntegrityCenter = false }
        )
        showVerificationDesk -> LeagueMatchVerificationDeskScreen(
            league = league,
            onBack = { showVerificationDesk = false }
        )
        else -> Surface(
            modifier = Modifier.fillMaxSize(),
            color = LeagueCommandBackground
        ) {
            // The buttons come first and the content box comes last, so the shortcuts stay pinned
            // at the top while the embedded content takes the space beneath them.
            Column(modifier = Modifier.fillMaxSize()) {
                // The launch readiness button is 68dp tall, 4dp taller than the other five. Each
                // button also adds 8dp of padding above and below, and that padding counts toward
                // the space it takes in the column.
                OutlinedButton(
                    onClick = { showLaunchReadiness = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .height(68.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, LeagueCommandGold)
                ) { Text("✅ OPEN REAL 8-BALL LAUNCH READINESS", color = Color.White, fontWeight = FontWeight.ExtraBold) }

                OutlinedButton(
                    onClick = { showIntegrityCenter = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .height(64.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, LeagueCommandRed)
                ) { Text("🚨 OPEN INTEGRITY LIVE CENTER", color = Color.White, fontWeight = FontWeight.ExtraBold) }

                OutlinedButton(
                    onClick = { showVerificationDesk = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .height(64.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, LeagueCommandBlue)
                ) { Text("📍 OPEN VERIFICATION DESK", color = Color.White, fontWeight = FontWeight.ExtraBold) }

                OutlinedButton(
                    onClick = { showJoinRequests = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .height(64.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, LeagueCommandGold)
                ) { Text("📋 OPEN JOIN / REJOIN REQUESTS", color = Color.White, fontWeight = FontWeight.ExtraBold) }

                OutlinedButton(
                    onClick = { showScheduleCenter = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .height(64.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, LeagueCommandGreen)
                ) { Text("📅 OPEN LEAGUE SCHEDULE CENTER", color = Color.White, fontWeight = FontWeight.ExtraBold) }

                OutlinedButton(
                    onClick = { showSmartTables = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .height(64.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, LeagueCommandBlue)
                ) { Text("🎱 OPEN BILLIARD HUTCH SMART TABLE MANAGER", color = Color.White, fontWeight = FontWeight.ExtraBold) }

                // weight(1f) gives the content whatever height is left after the buttons. The
                // buttons take 68 + 5 × 64 = 388dp, plus 6 × 16 = 96dp of vertical padding, so
                // 484dp is used before the content gets any space.
                Box(modifier = Modifier.weight(1f)) {
                    // The caller's onBack is passed only into this content; none of the sub-screen
                    // branches above call it.
                    CloudLeagueCommandContent(
                        league = league,
                        onBack = onBack
                    )
                }
            }
        }
    }
}
