/*
 * Shows a league operator the integrity evidence for one league: a dashboard snapshot is loaded
 * through CloudLeagueIntegrityDashboardRepository, then drawn as a status notice, league-wide
 * match counts and one card per player. The main composable owns all screen state, keyed by league
 * id. A LaunchedEffect keyed by that id and a refresh counter runs each load, and the repository
 * callback writes the snapshot, the error and the loading flag back. The player list is filtered
 * in memory by the filter chosen in the button grid. The private helper composables only draw what
 * they are passed and hold no state of their own.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import java.util.Locale

/**
 * File-local accent used both for the ORANGE review level on player cards and for the PARTIAL
 * VIDEO metric tile.
 */
private val LiveIntegrityOrange = Color(0xFFFF9F43)

/**
 * The default repository is created through remember, so one instance lives for the composition,
 * and callers can pass their own instead. onBack is called only by the top button.
 */
@Composable
fun LeagueOperatorIntegrityLiveCenterScreen(
    league: CloudLeagueSummary,
    onBack: () -> Unit,
    repository: CloudLeagueIntegrityDashboardRepository = remember { CloudLeagueIntegrityDashboardRepository() }
) {
    // All screen state is remembered with league.leagueId as the key. Showing a different league
    // therefore starts again from a fresh state instead of keeping the previous league's snapshot,
    // error, refresh count or filter.
    var dashboard by remember(league.leagueId) {
        mutableStateOf<HutchIntegrityDashboardSnapshot?>(null)
    }
    // Starts true so the first frame shows the loading notice before the effect has run.
    var loading by remember(league.leagueId) { mutableStateOf(true) }
    var loadError by remember(league.leagueId) { mutableStateOf<String?>(null) }
    // Read only as a LaunchedEffect key. Each increment from the refresh button changes the key
    // and relaunches the load.
    var refreshToken by remember(league.leagueId) { mutableStateOf(0) }
    // Every league opens on the ALL filter.
    var selectedFilter by remember(league.leagueId) { mutableStateOf(LiveIntegrityFilter.ALL) }

    // Runs on first composition and again whenever the league id or refreshToken changes; a
    // changed key cancels the running effect and starts a new one. Loading is set and the old
    // error cleared before the call, but dashboard is left as it is, so during a refresh the
    // previous snapshot stays on screen.
    LaunchedEffect(league.leagueId, refreshToken) {
        loading = true
        loadError = null
        // The callback sets all three values together. A null snapshot with a null error falls
        // into the NO DASHBOARD SNAPSHOT branch below. A snapshot that arrives together with an
        // error still shows its counts, because the snapshot section checks only dashboard.
        repository.loadDashboard(league.leagueId) { snapshot, error ->
            dashboard = snapshot
            loadError = error
            loading = false
        }
    }

    // Recomputed on every recomposition from the current snapshot and filter; when there is no
    // snapshot, orEmpty turns the null list into an empty one.
    val visiblePlayers = dashboard?.players.orEmpty().filter { player ->
        when (selectedFilter) {
            LiveIntegrityFilter.ALL ->
                true
            // Any saved signal except GREEN counts. Players whose reviewLevel is null match none
            // of the three levels and are left out.
            LiveIntegrityFilter.REVIEW ->
                player.reviewLevel == HutchIntegrityReviewLevel.RED ||
                    player.reviewLevel == HutchIntegrityReviewLevel.ORANGE ||
                    player.reviewLevel == HutchIntegrityReviewLevel.YELLOW
            // At least three matches are needed, so one or two unstreamed games never flag a
            // player: 4 matches at 25% coverage pass, 2 matches at 0% do not. The player card
            // shows its EVIDENCE GAP line on the same condition, so the two must change together.
            LiveIntegrityFilter.EVIDENCE_GAP ->
                player.totalMatches >= 3 && player.streamCompliancePercent < 50
            // Players with no matches are left out. 80 is inclusive, so exactly 80% passes, and
            // the same threshold turns the card's coverage line green.
            LiveIntegrityFilter.VERIFIED ->
                player.totalMatches > 0 && player.streamCompliancePercent >= 80
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = LeagueCommandBackground) {
        // The whole screen is one scrolling Column, so every visible player card is composed at
        // once, not lazily.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(2.dp, LeagueCommandGold)
            ) {
                Text(
                    text = "BACK TO LEAGUE COMMAND CENTER",
                    color = LeagueCommandGold,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp
                )
            }

            Text(
                text = "LEAGUE OPERATOR INTEGRITY CENTER",
                color = LeagueCommandText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 35.sp
            )
            // Locale.ROOT keeps the uppercasing independent of the device locale's case rules.
            Text(
                text = league.name.uppercase(Locale.ROOT),
                color = LeagueCommandGold,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = "Real league match evidence first. Hutch Vision can raise a review signal, but only human league leadership can make a disciplinary decision.",
                color = LeagueCommandMuted,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 25.sp
            )

            // Branch order sets the priority: loading hides any error or snapshot state, and an
            // error outranks a missing snapshot. Only a loaded, error-free snapshot gets the LIVE
            // LEAGUE DATA notice. This status block is separate from the snapshot section further
            // down.
            when {
                loading -> {
                    IntegrityLiveNotice(
                        title = "LOADING LIVE LEAGUE EVIDENCE",
                        body = "Reading this league's real match-verification records now.",
                        accent = LeagueCommandBlue
                    )
                }
                loadError != null -> {
                    // loadError is a delegated var, so it cannot be smart-cast after the null
                    // check; orEmpty supplies the non-null String the notice needs.
                    IntegrityLiveNotice(
                        title = "LIVE EVIDENCE COULD NOT LOAD",
                        body = loadError.orEmpty(),
                        accent = LeagueCommandRed
                    )
                }
                dashboard == null -> {
                    IntegrityLiveNotice(
                        title = "NO DASHBOARD SNAPSHOT",
                        body = "Refresh the Integrity Center to try the league evidence query again.",
                        accent = LeagueCommandGold
                    )
                }
                else -> {
                    IntegrityLiveNotice(
                        title = "LIVE LEAGUE DATA",
                        body = "These counts come from the league's saved match records. There are no fake demo players in this view.",
                        accent = LeagueCommandGreen
                    )
                    // The safe call makes the value nullable, hence the comparison with == false.
                    // The extra notice appears only when the snapshot explicitly reports false,
                    // not when the expression is null.
                    if (dashboard?.advancedEvidenceAvailable == false) {
                        IntegrityLiveNotice(
                            title = "MATCH EVIDENCE ONLINE • ADVANCED INTEGRITY DATA WAITING",
                            body = "Verified-stream and score-only data are live now. Hutch Rating profiles and saved review signals will appear automatically when their cloud security rules are deployed.",
                            accent = LeagueCommandBlue
                        )
                    }
                }
            }

            // Refresh only bumps the counter. The button stays enabled while loading, so a second
            // tap changes the effect key again and restarts the load. The label reads REFRESHING
            // while loading is true.
            OutlinedButton(
                onClick = { refreshToken += 1 },
                modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(2.dp, LeagueCommandBlue)
            ) {
                Text(
                    text = if (loading) "REFRESHING…" else "REFRESH LIVE EVIDENCE",
                    color = LeagueCommandBlue,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
            }

            // Drawn whenever a snapshot is held, even while a refresh is loading or an error
            // notice is shown above.
            dashboard?.let { snapshot ->
                Text(
                    text = "LEAGUE SNAPSHOT",
                    color = LeagueCommandGold,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black
                )
                // Metrics sit two per row; weight(1f) on each tile gives the pair equal widths
                // whatever their digit counts.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Counts every player in the snapshot, not visiblePlayers, so the number does
                    // not change with the filter.
                    IntegrityLiveMetric(
                        label = "PLAYERS",
                        value = snapshot.players.size.toString(),
                        accent = LeagueCommandBlue,
                        modifier = Modifier.weight(1f)
                    )
                    IntegrityLiveMetric(
                        label = "MATCHES",
                        value = snapshot.totalMatches.toString(),
                        accent = LeagueCommandText,
                        modifier = Modifier.weight(1f)
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // These counts are read straight from snapshot fields, not summed from the
                    // player list on this screen.
                    IntegrityLiveMetric(
                        label = "STREAMED",
                        value = snapshot.streamedMatches.toString(),
                        accent = LeagueCommandGreen,
                        modifier = Modifier.weight(1f)
                    )
                    IntegrityLiveMetric(
                        label = "SCORE ONLY",
                        value = snapshot.scoreOnlyMatches.toString(),
                        accent = LeagueCommandGold,
                        modifier = Modifier.weight(1f)
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    IntegrityLiveMetric(
                        label = "PARTIAL VIDEO",
                        value = snapshot.partialStreamMatches.toString(),
                        accent = LiveIntegrityOrange,
                        modifier = Modifier.weight(1f)
                    )
                    IntegrityLiveMetric(
                        label = "VISION READY",
                        value = snapshot.visionEvidenceMatches.toString(),
                        accent = LeagueCommandBlue,
                        modifier = Modifier.weight(1f)
                    )
                }

                Text(
                    text = "PLAYER EVIDENCE",
                    color = LeagueCommandText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black
                )
                // A tap writes selectedFilter, which triggers a recomposition and recomputes
                // visiblePlayers.
                LiveIntegrityFilterControls(
                    selected = selectedFilter,
                    onSelected = { selectedFilter = it }
                )
                // An empty league is checked first so it gets its own message. Only a league that
                // has players, none of which pass the filter, reaches NO PLAYERS MATCH THIS
                // FILTER.
                when {
                    snapshot.players.isEmpty() -> {
                        IntegrityLiveNotice(
                            title = "NO LEAGUE MATCH EVIDENCE YET",
                            body = "As real league matches are created and verified, players will appear here automatically.",
                            accent = LeagueCommandGold
                        )
                    }
                    visiblePlayers.isEmpty() -> {
                        IntegrityLiveNotice(
                            title = "NO PLAYERS MATCH THIS FILTER",
                            body = "Try ALL, or keep collecting verified match evidence.",
                            accent = LeagueCommandGreen
                        )
                    }
                    else -> visiblePlayers.forEach { player ->
                        IntegrityLivePlayerCard(player = player)
                    }
                }
            }

            // Shown in every state, including loading and error, after the snapshot section.
            IntegrityLiveNotice(
                title = "ANTI-SANDBAGGING SAFETY RULE",
                body = "Low stream participation is an evidence gap, not proof of sandbagging. A great night is not proof either. Formal review requires repeated patterns, explainable evidence and a human operator decision.",
                accent = LeagueCommandGreen
            )

            Text(
                text = "STREAM THE MATCH • PROVE THE GAME • PROTECT THE LEAGUE",
                modifier = Modifier.fillMaxWidth(),
                color = LeagueCommandGold,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
        }
    }
}

/**
 * Lays out the four filters as a 2x2 grid of equal-width buttons. It reports taps through
 * onSelected and keeps no selection of its own. The 80%+ VIDEO button maps to
 * LiveIntegrityFilter.VERIFIED.
 */
@Composable
private fun LiveIntegrityFilterControls(
    selected: LiveIntegrityFilter,
    onSelected: (LiveIntegrityFilter) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            IntegrityLiveFilterButton(
                label = "ALL",
                selected = selected == LiveIntegrityFilter.ALL,
                accent = LeagueCommandBlue,
                modifier = Modifier.weight(1f)
            ) { onSelected(LiveIntegrityFilter.ALL) }
            IntegrityLiveFilterButton(
                label = "REVIEW",
                selected = selected == LiveIntegrityFilter.REVIEW,
                accent = LeagueCommandRed,
                modifier = Modifier.weight(1f)
            ) { onSelected(LiveIntegrityFilter.REVIEW) }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            IntegrityLiveFilterButton(
                label = "EVIDENCE GAP",
                selected = selected == LiveIntegrityFilter.EVIDENCE_GAP,
                accent = LeagueCommandGold,
                modifier = Modifier.weight(1f)
            ) { onSelected(LiveIntegrityFilter.EVIDENCE_GAP) }
            IntegrityLiveFilterButton(
                label = "80%+ VIDEO",
                selected = selected == LiveIntegrityFilter.VERIFIED,
                accent = LeagueCommandGreen,
                modifier = Modifier.weight(1f)
            ) { onSelected(LiveIntegrityFilter.VERIFIED) }
        }
    }
}

/**
 * The selected filter gets a 3dp border and a trailing check mark instead of a fill, and the
 * accent color is the same in both states. The caller's modifier is extended with a 58dp minimum
 * height.
 */
@Composable
private fun IntegrityLiveFilterButton(
    label: String,
    selected: Boolean,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 58.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(if (selected) 3.dp else 1.dp, accent)
    ) {
        Text(
            text = if (selected) "$label ✓" else label,
            color = accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun IntegrityLivePlayerCard(player: HutchIntegrityPlayerEvidence) {
    // The border and label color follow the saved review level. Blue is used only when the player
    // has no saved level.
    val reviewAccent = when (player.reviewLevel) {
        HutchIntegrityReviewLevel.RED -> LeagueCommandRed
        HutchIntegrityReviewLevel.ORANGE -> LiveIntegrityOrange
        HutchIntegrityReviewLevel.YELLOW -> LeagueCommandGold
        HutchIntegrityReviewLevel.GREEN -> LeagueCommandGreen
        null -> LeagueCommandBlue
    }
    // Built from the enum constant's name, so ORANGE becomes ORANGE REVIEW SIGNAL; renaming a
    // constant changes the visible text.
    val reviewLabel = player.reviewLevel?.name?.let { "${it} REVIEW SIGNAL" }
        ?: "NO SAVED REVIEW SIGNAL"

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = BorderStroke(2.dp, reviewAccent)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text(
                text = player.displayName,
                color = LeagueCommandText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = player.playerId,
                color = LeagueCommandMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = reviewLabel,
                color = reviewAccent,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
            // The line appears only when a rating exists, so a confidence without a rating is
            // never shown. With rating 1520 and confidence 72, the text reads HUTCH RATING 1520 •
            // 72% CONFIDENCE. Without a confidence, it stops after the rating.
            player.hutchRating?.let { rating ->
                Text(
                    text = buildString {
                        append("HUTCH RATING ")
                        append(rating)
                        player.ratingConfidencePercent?.let { confidence ->
                            append(" • ")
                            append(confidence)
                            append("% CONFIDENCE")
                        }
                    },
                    color = LeagueCommandGold,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Text(
                text = "${player.totalMatches} MATCHES • ${player.streamedMatches} STREAMED • ${player.partialStreamMatches} PARTIAL • ${player.operatorVerifiedMatches} OPERATOR VERIFIED • ${player.scoreOnlyMatches} SCORE ONLY",
                color = LeagueCommandText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp
            )
            // Only streamCompliancePercent picks the color: green at 80 or more, gold below, the
            // same threshold as the VERIFIED filter. The evidence coverage percent does not affect
            // the color.
            Text(
                text = "VIDEO COVERAGE ${player.streamCompliancePercent}% • VERIFIED EVIDENCE ${player.evidenceCoveragePercent}% • VISION READY ${player.visionEvidenceMatches}",
                color = if (player.streamCompliancePercent >= 80) {
                    LeagueCommandGreen
                } else {
                    LeagueCommandGold
                },
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 21.sp
            )
            // Same test as the EVIDENCE_GAP filter, so every player listed under that filter shows
            // this line.
            if (player.totalMatches >= 3 && player.streamCompliancePercent < 50) {
                Text(
                    text = "EVIDENCE GAP • Encourage future rated matches to be streamed. This is not a sandbagging finding.",
                    color = LeagueCommandGold,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 21.sp
                )
            }
            // The header, the explanation and the supporting-match count appear only together,
            // when the player has a saved explanation. supportingMatchCount is not shown anywhere
            // else.
            player.reviewExplanation?.let { explanation ->
                Text(
                    text = "WHY REVIEW WAS REQUESTED",
                    color = reviewAccent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = explanation,
                    color = LeagueCommandText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 23.sp
                )
                Text(
                    text = "${player.supportingMatchCount} SUPPORTING MATCH RECORDS • HUMAN REVIEW REQUIRED",
                    color = LeagueCommandMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * Stat tile with the value drawn large in the accent color above its label. Its width comes
 * entirely from the caller's modifier, here a row weight.
 */
@Composable
private fun IntegrityLiveMetric(
    label: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = value,
                color = accent,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = label,
                color = LeagueCommandText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 17.sp
            )
        }
    }
}

/**
 * Full-width titled card used for every status, empty-state and rule message. The accent colors
 * only the border and the title, while the body stays in the standard text color.
 */
@Composable
private fun IntegrityLiveNotice(
    title: String,
    body: String,
    accent: Color
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LeagueCommandPanel),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                text = title,
                color = accent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = body,
                color = LeagueCommandText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 23.sp
            )
        }
    }
}
