/*
 * Shows a live launch-readiness checklist for one cloud league. It subscribes to the league's
 * operations through a repository and keeps the latest snapshot in Compose state. On every
 * recomposition it passes the league and that snapshot to
 * RealEightBallLaunchReadinessContract.evaluate to get a report. The report drives a summary card,
 * one operator action button that routes to one of the three navigation callbacks, and one card
 * per gate. While the snapshot is loading, a progress spinner takes the place of the action
 * button.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RealEightBallLaunchReadinessScreen(
    league: CloudLeagueSummary,
    onBack: () -> Unit,
    onOpenJoinRequests: () -> Unit,
    onOpenScheduleCenter: () -> Unit,
) {
    // The repository is remembered without a key, so one instance survives league changes; only
    // the subscription and the state below are reset when the league changes.
    val repository = remember { CloudLeagueOperationsRepository() }
    // Keyed on leagueId, so switching leagues drops the previous league's snapshot and starts
    // again from an empty CloudLeagueOperationsState rather than showing the old league's gates.
    var operations by remember(league.leagueId) { mutableStateOf(CloudLeagueOperationsState()) }
    // Restarts whenever the repository or leagueId changes; the previous effect's onDispose runs
    // first, so this screen keeps at most one listener active.
    DisposableEffect(repository, league.leagueId) {
        // observeLeague returns a stop function that onDispose calls; each emitted state replaces
        // operations, which triggers recomposition and a fresh report.
        val stop = repository.observeLeague(league.leagueId) { operations = it }
        onDispose { stop() }
    }
    // Not remembered: the report is rebuilt from league and operations on each recomposition, so
    // it always reflects the current snapshot.
    val report = RealEightBallLaunchReadinessContract.evaluate(league, operations)
    val operatorAction = report.operatorAction
    Surface(modifier = Modifier.fillMaxSize(), color = LeagueCommandBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(62.dp), border = BorderStroke(1.dp, LeagueCommandGold), shape = RoundedCornerShape(14.dp)) { Text("◀ BACK TO LEAGUE COMMAND", color = LeagueCommandGold, fontSize = 18.sp, fontWeight = FontWeight.Black) }
            Text("PHASE 1 LAUNCH READINESS", color = LeagueCommandText, fontSize = 29.sp, fontWeight = FontWeight.Black, lineHeight = 34.sp)
            Text(league.name.uppercase(), color = LeagueCommandGold, fontSize = 21.sp, fontWeight = FontWeight.Black)
            // The border colour follows isReady: green when every gate passes, gold otherwise.
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel), border = BorderStroke(2.dp, if (report.isReady) LeagueCommandGreen else LeagueCommandGold)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (report.isReady) "READY TO RUN LEAGUE NIGHT" else "NOT READY YET", color = if (report.isReady) LeagueCommandGreen else LeagueCommandGold, fontSize = 23.sp, fontWeight = FontWeight.Black)
                    Text("${report.readyCount} / ${report.totalCount} LAUNCH GATES READY", color = LeagueCommandText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The NEXT line appears only when the report supplies a nextAction; a null
                    // value hides it.
                    report.nextAction?.let { Text("NEXT: $it", color = LeagueCommandText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp) }
                }
            }
            // While loading, a spinner replaces the action button; once loaded, a null
            // operatorAction shows nothing in this slot.
            if (operations.loading) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) { CircularProgressIndicator(color = LeagueCommandGreen) } else operatorAction?.let { action ->
                val label = when (action) {
                    RealEightBallLaunchAction.OPEN_JOIN_REQUESTS -> "FIX ROSTER — OPEN JOIN REQUESTS"
                    // The same schedule action gets different wording when the league is ready
                    // (run league night) than when the schedule still needs fixing.
                    RealEightBallLaunchAction.OPEN_SCHEDULE_CENTER -> if (report.isReady) "OPEN SCHEDULE CENTER — RUN LEAGUE NIGHT" else "FIX SCHEDULE — OPEN SCHEDULE CENTER"
                    RealEightBallLaunchAction.RETURN_TO_LEAGUE_SETUP -> "FIX SETUP — LEAGUE COMMAND"
                }
                val color = if (report.isReady) LeagueCommandGreen else LeagueCommandGold
                // This when must stay in step with the label mapping above; RETURN_TO_LEAGUE_SETUP
                // reuses onBack, the same callback as the top back button.
                OutlinedButton(onClick = { when (action) { RealEightBallLaunchAction.OPEN_JOIN_REQUESTS -> onOpenJoinRequests(); RealEightBallLaunchAction.OPEN_SCHEDULE_CENTER -> onOpenScheduleCenter(); RealEightBallLaunchAction.RETURN_TO_LEAGUE_SETUP -> onBack() } }, modifier = Modifier.fillMaxWidth().height(68.dp), border = BorderStroke(2.dp, color), shape = RoundedCornerShape(14.dp)) { Text(label, color = color, fontSize = 17.sp, fontWeight = FontWeight.Black) }
            }
            report.gates.forEachIndexed { index, gate ->
                val color = if (gate.ready) LeagueCommandGreen else LeagueCommandRed
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel), border = BorderStroke(1.dp, color)) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Gates are numbered from 1 in the order the report lists them, so index 0
                        // shows as "1.".
                        Text("${index + 1}. ${gate.title}", color = color, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        Text(if (gate.ready) "READY" else "ACTION NEEDED", color = color, fontSize = 15.sp, fontWeight = FontWeight.Black)
                        Text(gate.detail, color = LeagueCommandText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
                    }
                }
            }
            Text("THIS SCREEN READS LIVE CLOUD LEAGUE DATA. NO DEMO RECORDS COUNT TOWARD READY.", modifier = Modifier.fillMaxWidth(), color = LeagueCommandMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
        }
    }
}
