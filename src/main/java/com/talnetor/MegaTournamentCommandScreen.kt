/*
 * Renders a mega-event dashboard from MegaTournamentEngine snapshots. A saved toggle picks either
 * the operations snapshot or the peak-load snapshot. The snapshot is recomputed on every
 * recomposition, and MegaTournamentEngine.validate turns it into the alert list shown under the
 * status rows. System back and the on-screen back button both call onBackBracket. MegaStatusRow,
 * MegaBadge and MegaAdvantageRow are the row and badge layouts the screen is built from. The
 * internal colours and composables are visible to other files in the module.
 */
package com.talnetor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The private colours are used only in this file; the internal ones below are visible across the
 * module.
 */
private val MegaBackground = Color(0xFF050806)
private val MegaPanel = Color(0xFF101713)
internal val MegaPurple = Color(0xFFB58CFF)
internal val MegaText = Color(0xFFF5F8F6)
internal val MegaBorder = Color(0xFF294033)
internal val MegaGreen = Color(0xFF49E58B)
internal val MegaGold = Color(0xFFFFC857)
internal val MegaRed = Color(0xFFFF5964)
private val MegaMuted = Color(0xFFA6B3AA)

/**
 * Mega-event command center simulator: the engine's operations or peak-load snapshot, its
 * capacity alerts and events, linked back to the bracket simulator.
 */
@Composable
fun MegaTournamentCommandScreen(onBackBracket: () -> Unit) {
    // rememberSaveable keeps the chosen mode across rotation and process recreation.
    var peakLoad by rememberSaveable { mutableStateOf(false) }
    // Nothing is cached: each recomposition asks the engine for a fresh snapshot of the selected
    // mode.
    val snapshot = if (peakLoad) MegaTournamentEngine.peakLoadSnapshot() else MegaTournamentEngine.operationsSnapshot()
    // An empty list means every figure the engine checks is within capacity.
    val alerts = MegaTournamentEngine.validate(snapshot)

    // Intercepts system back while this screen is in the composition, so back returns to the
    // bracket instead of leaving the host.
    BackHandler { onBackBracket() }

    Surface(modifier = Modifier.fillMaxSize(), color = MegaBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Does the same as system back.
                OutlinedButton(onClick = onBackBracket, content = ComposableSingletons.backToBracketLabel)
                Surface(modifier = Modifier.size(36.dp), shape = RoundedCornerShape(10.dp), color = MegaGold) {
                    Box { ComposableSingletons.bhMark() }
                }
                Text("MEGA COMMAND", color = MegaText, fontSize = 24.sp, fontWeight = FontWeight.Black)
            }
            Text("${snapshot.name} • ${snapshot.venue} • ${snapshot.dayLabel}", color = MegaMuted, fontWeight = FontWeight.Bold)
            // Flips between the two snapshots. The label names the mode that the next press will
            // show.
            OutlinedButton(onClick = { peakLoad = !peakLoad }, modifier = Modifier.fillMaxWidth()) {
                Text(if (peakLoad) "SHOW LIVE OPERATIONS" else "RUN PEAK-LOAD SIMULATION", fontWeight = FontWeight.Black)
            }
            MegaStatusRow("ENTRIES", "${snapshot.totalEntries} • WAITLIST ${snapshot.totalWaitlist}", MegaGreen)
            // Checked-in players are shown against player profiles, with the percentage taken from
            // the snapshot rather than computed here.
            MegaStatusRow("CHECK-IN", "${snapshot.checkedInPlayers}/${snapshot.playerProfiles} • ${snapshot.checkInPercent}%", MegaGreen)
            MegaStatusRow(
                "TABLES",
                "${snapshot.tablesInUse}/${snapshot.tablesOnline} IN USE • ${snapshot.openTables} OPEN • ${snapshot.tableUtilizationPercent}%",
                MegaGold
            )
            MegaStatusRow("MATCHES", "${snapshot.activeMatches} LIVE • ${snapshot.queuedMatches} QUEUED • ${snapshot.completedMatches} DONE", MegaGold)
            // Shows either one green badge or one row per alert, never both.
            if (alerts.isEmpty()) {
                MegaBadge("ALL SYSTEMS WITHIN CAPACITY", MegaGreen)
            } else {
                // CRITICAL alerts are red; any other severity is gold.
                alerts.forEach { alert ->
                    MegaStatusRow(alert.title, alert.detail, if (alert.severity == MegaAlertSeverity.CRITICAL) MegaRed else MegaGold)
                }
            }
            // Each event reuses the two-line layout: a muted identity line above a bold figures
            // line.
            snapshot.events.forEach { event ->
                MegaAdvantageRow(
                    "${event.name} • ${event.game} • ${event.format}",
                    "${event.registeredEntries} ENTRIES • ${event.activeMatches} LIVE • ${event.assignedTables} TABLES • NEXT ${event.nextCall}"
                )
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MegaPanel),
                border = BorderStroke(1.dp, MegaPurple),
                content = ComposableSingletons.compuSportBarCardContent
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MegaPanel),
                border = BorderStroke(1.dp, MegaBorder),
                content = ComposableSingletons.foundationStatusCardContent
            )
        }
    }
}

/** One comparison: what the market already does, and what BilliardHutch adds. */
@Composable
internal fun MegaAdvantageRow(baseline: String, advantage: String) {
    // The first line is muted and smaller, the second bright and heavier, 2 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(baseline, color = MegaMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(advantage, color = MegaText, fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
internal fun MegaBadge(text: String, accent: Color) {
    // The fill is the accent at 12% opacity, with a full-strength accent border and text, so a
    // single colour argument styles the whole badge.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = accent.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, accent)
    ) {
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = accent, fontSize = 10.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
internal fun MegaStatusRow(label: String, detail: String, accent: Color) {
    // Top-aligned, so a detail that wraps hangs beside the first line of the label.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = accent, fontSize = 11.sp, fontWeight = FontWeight.Black)
        Text(detail, color = MegaText, fontSize = 11.sp, lineHeight = 15.sp)
    }
}
