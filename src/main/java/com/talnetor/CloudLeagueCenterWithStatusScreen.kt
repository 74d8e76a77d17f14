/*
 * Shows a league director panel above the general league center. It observes the leagues the
 * current user directs and renders one lifecycle card per league. From each card the director can
 * advance the league's status or open its command screen. Repository updates flow into
 * directorState, which picks the header branch shown. A status change goes straight to the status
 * repository unless the contract requires confirmation, in which case it waits in pending until
 * the dialog is confirmed; the transition callback writes its outcome to actionMessage.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dark palette shared by the director header and its cards: gold and green mark status and
 * actions, and red marks errors.
 */
private val LeagueOpsPanel = Color(0xFF0E1712)
private val LeagueOpsBorder = Color(0xFF315A41)
private val LeagueOpsGreen = Color(0xFF55C64B)
private val LeagueOpsGold = Color(0xFFF4C84B)
private val LeagueOpsText = Color(0xFFF4F8F5)
private val LeagueOpsMuted = Color(0xFFB3BDB5)
private val LeagueOpsRed = Color(0xFFFF6871)

@Composable
fun CloudLeagueCenterWithStatusScreen() {
    // Both repositories are remembered, so recomposition reuses one instance, and the effect keyed
    // on the director repository registers only once.
    val directorRepository = remember { CloudLeagueDirectoryRepository() }
    val statusRepository = remember { CloudLeagueStatusRepository() }
    // The listener replaces this state wholesale on each update.
    var directorState by remember { mutableStateOf(CloudLeagueDirectoryState()) }
    // Stays null until a transition reports back; text starting with SUCCESS is drawn green,
    // anything else red.
    var actionMessage by remember { mutableStateOf<String?>(null) }
    // Holds the league and target status awaiting confirmation; while non-null, the dialog is
    // shown.
    var pending by remember { mutableStateOf<Pair<CloudLeagueSummary, CloudLeagueStatus>?>(null) }
    var selectedLeague by remember { mutableStateOf<CloudLeagueSummary?>(null) }

    // The listener is removed when the screen leaves composition; a null registration skips
    // removal.
    DisposableEffect(directorRepository) {
        val registration = directorRepository.observeDirectedByCurrentUser { directorState = it }
        onDispose { registration?.remove() }
    }
    // While a league is selected, the command screen replaces everything here. The early return
    // skips the header, the league center and any pending dialog, and the back callback clears the
    // selection.
    selectedLeague?.let { league ->
        CloudLeagueCommandScreen(league) { selectedLeague = null }
        return
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Branch order matters: loading wins over errors and data, and a sign-in-required error
        // falls through to the league check. That error then shows cards if any exist and
        // otherwise nothing.
        when {
            directorState.loading -> Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(color = LeagueOpsGreen)
                Text("LOADING DIRECTOR OPERATIONS…", color = LeagueOpsMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            directorState.errorMessage != null && directorState.errorMessage != "SIGN IN REQUIRED" ->
                Text(directorState.errorMessage.orEmpty(), Modifier.padding(10.dp), color = LeagueOpsRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // With no leagues and no displayed error, the header is omitted entirely.
            directorState.leagues.isNotEmpty() -> Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("DIRECTOR OPERATIONS", color = LeagueOpsGold, fontSize = 18.sp, fontWeight = FontWeight.Black)
                actionMessage?.let { Text(it, color = if (it.startsWith("SUCCESS")) LeagueOpsGreen else LeagueOpsRed, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                // Cards scroll sideways, so any number of leagues fits in one row.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    directorState.leagues.forEach { league ->
                        LeagueLifecycleCard(
                            league = league,
                            onOpen = { selectedLeague = league },
                            onAction = { target ->
                                // Transitions that need confirmation go through the dialog first.
                                if (CloudLeagueStatusContract.requiresConfirmation(target)) pending = league to target
                                else statusRepository.transition(league.leagueId, target) { error -> actionMessage = error ?: "SUCCESS • ${target.name.replace('_', ' ')}" }
                            },
                        )
                    }
                }
            }
        }
        // The general league center always renders and takes the column's remaining height.
        Column(Modifier.weight(1f)) { CloudLeagueCenterScreen() }
    }
    // Confirm clears pending before starting the transition, so the dialog closes at once and the
    // result arrives later through actionMessage.
    pending?.let { (league, target) ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { Button(onClick = { pending = null; statusRepository.transition(league.leagueId, target) { error -> actionMessage = error ?: "SUCCESS • ${target.name.replace('_', ' ')}" } }, colors = ButtonDefaults.buttonColors(containerColor = LeagueOpsGreen)) { Text("CONFIRM") } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("CANCEL") } },
            title = { Text("CONFIRM ${target.name.replace('_', ' ')}", fontWeight = FontWeight.Black) },
            text = { Text("${league.name} will move to ${target.name.replace('_', ' ')}. Completed leagues are terminal in the player app.") },
        )
    }
}

/**
 * Draws one league's name, status and actions. The contract's primary action pair gives the button
 * label as first and the target status as second, and a null pair means the status has no next
 * step.
 */
@Composable
private fun LeagueLifecycleCard(league: CloudLeagueSummary, onOpen: () -> Unit, onAction: (CloudLeagueStatus) -> Unit) {
    val primary = CloudLeagueStatusContract.primaryAction(league.status)
    // Width stays within 300 to 370 dp; with 12 dp padding on each side, the narrowest card leaves
    // 276 dp, enough for the open button's 270 dp minimum.
    Card(
        modifier = Modifier.widthIn(min = 300.dp, max = 370.dp).heightIn(min = 210.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueOpsPanel),
        border = BorderStroke(1.dp, LeagueOpsBorder),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text(league.name.uppercase(), color = LeagueOpsText, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(league.status.name.replace('_', ' '), color = LeagueOpsGold, fontSize = 14.sp, fontWeight = FontWeight.Black)
            OutlinedButton(
                onClick = onOpen,
                modifier = Modifier.widthIn(min = 270.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, LeagueOpsGold),
            ) { Text("OPEN OPERATIONS", fontSize = 14.sp, fontWeight = FontWeight.Black) }
            if (primary == null) {
                Text("NO FURTHER PLAYER-APP STATUS ACTIONS", color = LeagueOpsMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            } else {
                // Only the target status is passed up, and the caller decides between confirming
                // and transitioning directly.
                Button(onClick = { onAction(primary.second) }, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = LeagueOpsGreen, contentColor = Color.White)) { Text(primary.first, fontSize = 15.sp, fontWeight = FontWeight.Black) }
            }
        }
    }
}
