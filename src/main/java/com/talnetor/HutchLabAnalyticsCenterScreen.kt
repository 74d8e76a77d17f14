/*
 * Shows an admin screen of aggregate usage counts for a 7-day or 30-day window, with a refresh
 * button. The selected window and a refresh counter are keys to a LaunchedEffect that calls
 * BilliardHutchAnalyticsSummaryClient.loadSummary, and its callback writes the result into
 * remembered state. While a load is running, the refresh button is disabled and a spinner replaces
 * the summary cards, which come back once the callback clears the loading flag. Private helpers
 * draw the window buttons, metric cards and notice cards in one shared palette, and format the
 * summary's generation time.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette used by every composable in this file; the values are private, so colour changes stay
 * local to this screen.
 */
private val AnalyticsBackground = Color(0xFF050806)
private val AnalyticsPanel = Color(0xFF101713)
private val AnalyticsBorder = Color(0xFF315A41)
private val AnalyticsGreen = Color(0xFF55C64B)
private val AnalyticsGold = Color(0xFFF4C84B)
private val AnalyticsBlue = Color(0xFF5D8FEA)
private val AnalyticsText = Color(0xFFF4F8F5)
private val AnalyticsMuted = Color(0xFFB3BDB5)
private val AnalyticsRed = Color(0xFFFF6871)

@Composable
fun HutchLabAnalyticsCenterScreen(onBack: () -> Unit) {
    // Remembered so recompositions reuse one client; a new instance is created only when the
    // screen re-enters composition.
    val client = remember { BilliardHutchAnalyticsSummaryClient() }
    // Starts at 7; the two window buttons only ever set 7 or 30.
    var windowDays by remember { mutableIntStateOf(7) }
    // Only its change matters: each refresh increments it, which changes an effect key and reruns
    // the load even when the window is unchanged.
    var refreshNonce by remember { mutableIntStateOf(0) }
    // Starts true so the first frame shows the spinner instead of an empty screen before the
    // effect has run.
    var loading by remember { mutableStateOf(true) }
    var summary by remember { mutableStateOf<HutchLabAnalyticsSummary?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Keyed on both values, so picking a different window or pressing refresh restarts this block
    // and asks for a fresh summary.
    LaunchedEffect(windowDays, refreshNonce) {
        loading = true
        // Cleared before each load because the error notice below is not gated on loading and
        // would otherwise stay up during the retry.
        loadError = null
        // The callback overwrites summary and error together, so a result that carries an error
        // and a null summary also drops the previously shown snapshot.
        client.loadSummary(windowDays) { loadedSummary, error ->
            loading = false
            summary = loadedSummary
            loadError = error
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = AnalyticsBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().height(62.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, AnalyticsGold),
            ) {
                Text("← BACK TO BILLIARD HUTCH", color = AnalyticsGold, fontSize = 16.sp, fontWeight = FontWeight.Black, maxLines = 1)
            }

            Text("HUTCH LAB ANALYTICS", color = AnalyticsText, fontSize = 32.sp, fontWeight = FontWeight.Black)
            Text(
                "PRIVATE ADMIN VIEW • AGGREGATE COUNTS ONLY",
                color = AnalyticsGreen,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 24.sp,
            )
            Text(
                "These are product activity events, not unique people. No player names, BHL/BHT IDs, emails, match IDs, stream keys, venues, tables or raw event rows are shown here.",
                color = AnalyticsMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
            )

            // Equal weights split the row into two same-width halves whatever the label lengths.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AnalyticsWindowButton(
                    text = "7 DAYS",
                    selected = windowDays == 7,
                    modifier = Modifier.weight(1f),
                    onClick = { windowDays = 7 },
                )
                AnalyticsWindowButton(
                    text = "30 DAYS",
                    selected = windowDays == 30,
                    modifier = Modifier.weight(1f),
                    onClick = { windowDays = 30 },
                )
            }

            // Disabled while a load is in flight, so repeated taps cannot queue extra nonce
            // changes until the callback sets loading to false.
            Button(
                onClick = { refreshNonce += 1 },
                modifier = Modifier.fillMaxWidth().height(60.dp),
                enabled = !loading,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AnalyticsBlue, contentColor = Color.White),
            ) {
                Text(if (loading) "REFRESHING…" else "REFRESH ANALYTICS", fontSize = 18.sp, fontWeight = FontWeight.Black)
            }

            if (loading) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = AnalyticsGreen)
                    Text("LOADING BOUNDED SUMMARY…", color = AnalyticsMuted, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Shown whenever an error string is present, independent of the loading flag or of
            // whether a summary also arrived.
            loadError?.let { error ->
                AnalyticsNotice("ANALYTICS NOT AVAILABLE", error, AnalyticsRed)
            }

            // The last summary stays in state during a reload but is hidden here, so switching
            // from 7 to 30 days shows the spinner rather than stale 7-day numbers.
            val displayedSummary = summary?.takeIf { !loading }
            if (displayedSummary != null) {
                // The heading uses the window stored in the summary rather than the current
                // selection, so it describes the data actually returned.
                AnalyticsNotice(
                    "${displayedSummary.windowDays}-DAY HUTCH LAB SNAPSHOT",
                    "Generated ${analyticsGeneratedLabel(displayedSummary.generatedAt)}",
                    AnalyticsGreen,
                )
                AnalyticsMetricCard("APP SESSIONS", displayedSummary.counts.appSessions)
                AnalyticsMetricCard("SCHEDULE PREVIEWS", displayedSummary.counts.schedulePreviews)
                AnalyticsMetricCard("DRAFT WEEKS SAVED", displayedSummary.counts.scheduleWeeksSaved)
                AnalyticsMetricCard("FIXTURES SCHEDULED", displayedSummary.counts.fixturesScheduled)
                AnalyticsMetricCard("PLAYER MATCHES SENT TO MY MATCH", displayedSummary.counts.myMatchesPublished)
                AnalyticsMetricCard("TEAM PLAYER PAIRINGS ADDED", displayedSummary.counts.teamPairingsAdded)
                AnalyticsMetricCard("TEAM LINEUPS LOCKED", displayedSummary.counts.teamLineupsLocked)
                AnalyticsMetricCard("LIVE SESSIONS CREATED", displayedSummary.counts.liveSessionsCreated)
                AnalyticsMetricCard("LIVE SESSIONS ENDED", displayedSummary.counts.liveSessionsEnded)
                AnalyticsMetricCard("RESULTS FINALIZED", displayedSummary.counts.resultsFinalized)
                // The percentage is passed unformatted to the contract's completionLabel, which
                // decides the wording shown in the gold notice.
                AnalyticsNotice(
                    "BROADCAST COMPLETION",
                    HutchLabAnalyticsSummaryContract.completionLabel(displayedSummary.broadcastCompletionPercent),
                    AnalyticsGold,
                )
                AnalyticsNotice(
                    "HUTCH LAB RULE",
                    "Analytics measures how the product is being used. League, tournament, match, standings and streaming records remain the authoritative source of truth.",
                    AnalyticsBlue,
                )
            }
        }
    }
}

@Composable
private fun AnalyticsWindowButton(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Selection only changes the border and text colour; the button stays clickable, and tapping
    // the already-selected window assigns the same value, so the effect keys do not change and no
    // reload starts.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(62.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(2.dp, if (selected) AnalyticsGreen else AnalyticsBorder),
    ) {
        Text(text, color = if (selected) AnalyticsGreen else AnalyticsText, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun AnalyticsMetricCard(label: String, value: Int) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AnalyticsPanel),
        border = BorderStroke(1.dp, AnalyticsBorder),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The count is printed with toString and no digit grouping, so 12345 appears as
            // "12345".
            Text(value.toString(), color = AnalyticsGreen, fontSize = 34.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text(label, color = AnalyticsText, fontSize = 17.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 23.sp)
        }
    }
}

@Composable
private fun AnalyticsNotice(title: String, body: String, accent: Color) {
    // The accent colours only the title; the border always uses AnalyticsBorder, whatever accent
    // is passed.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AnalyticsPanel),
        border = BorderStroke(1.dp, AnalyticsBorder),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = accent, fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text(body, color = AnalyticsText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 23.sp)
        }
    }
}

/**
 * Turns an ISO-8601-style timestamp into a short label by trimming it, replacing every 'T' with a
 * space, removing one trailing 'Z' and keeping at most 19 characters, which cuts off fractional
 * seconds. For example, "12:00:00.500Z" becomes "12:00:00.500" after the suffix is removed and
 * stays that length because it is under 19 characters.
 */
private fun analyticsGeneratedLabel(value: String): String {
    val clean = value.trim().replace('T', ' ').removeSuffix("Z").take(19)
    // " UTC" is always appended, whether or not the input ended in Z; empty or whitespace-only
    // input becomes "NOW UTC".
    return "${if (clean.isBlank()) "NOW" else clean} UTC"
}
