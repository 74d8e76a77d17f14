/*
 * Builds a league operator's integrity review screen in Jetpack Compose from four fixed preview
 * review cases. The main composable remembers a filter choice and the case list, both keyed on the
 * league ID. On every recomposition it derives a filtered, priority-sorted review queue and
 * aggregate snapshot numbers, then lays everything out in one scrolling column. Private helpers
 * draw the filter buttons, metric tiles, per-case cards and notice panels. The filter row reports
 * taps through a callback that writes the remembered state, which triggers recomposition and
 * re-filtering of the queue.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Accent for ORANGE, used both by the ORANGE filter button and by ORANGE review cards; it is the
 * only accent colour defined in this file.
 */
private val IntegrityOrange = Color(0xFFFF9F43)

/**
 * Entry composable for the screen; the league is read only for its leagueId, which keys the
 * remembered state, and onBack is invoked only by the top button.
 */
@Composable
fun LeagueOperatorIntegrityCenterScreen(
    league: CloudLeagueSummary,
    onBack: () -> Unit
) {
    // Keyed on leagueId so that opening a different league while this composable stays in
    // composition resets the filter to ALL instead of carrying over the previous league's choice.
    var selectedFilter by remember(league.leagueId) {
        mutableStateOf(IntegrityFilter.ALL)
    }

    // The case list does not depend on the league's data; the leagueId key only rebuilds the same
    // four cases when the league changes, and otherwise the list survives recomposition unchanged.
    val previewCases = remember(league.leagueId) {
        listOf(
            IntegrityReviewCase(
                playerLabel = "DEMO PLAYER A",
                level = IntegrityLevel.RED,
                hutchRating = 642,
                ratingChange = 71,
                verifiedMatches = 18,
                scoreOnlyMatches = 11,
                streamCompliancePercent = 62,
                confidencePercent = 88,
                evidenceSummary =
                    "Repeated large gap between streamed shot-level performance and recent score-only results. " +
                        "Tournament performance also moved sharply above the established league baseline.",
                recommendedAction =
                    "Formal operator review. Open the supporting matches before changing any rating or eligibility status.",
                appealStatus = "NO APPEAL OPEN"
            ),
            IntegrityReviewCase(
                playerLabel = "DEMO PLAYER B",
                level = IntegrityLevel.ORANGE,
                hutchRating = 571,
                ratingChange = 44,
                verifiedMatches = 14,
                scoreOnlyMatches = 9,
                streamCompliancePercent = 61,
                confidencePercent = 79,
                evidenceSummary =
                    "Recent verified matches show stronger run length and ball-in-hand conversion than the player's " +
                        "longer-term score history predicts.",
                recommendedAction =
                    "Review recent video and continue monitoring across multiple matches.",
                appealStatus = "NO APPEAL OPEN"
            ),
            IntegrityReviewCase(
                playerLabel = "DEMO PLAYER C",
                level = IntegrityLevel.YELLOW,
                hutchRating = 488,
                ratingChange = 19,
                verifiedMatches = 22,
                scoreOnlyMatches = 4,
                streamCompliancePercent = 85,
                confidencePercent = 91,
                evidenceSummary =
                    "A noticeable skill jump exists, but the change is supported by a strong verified-match sample " +
                        "and may reflect genuine improvement.",
                recommendedAction = "Monitor only. No action is recommended from this signal alone.",
                appealStatus = "NO APPEAL OPEN"
            ),
            IntegrityReviewCase(
                playerLabel = "DEMO PLAYER D",
                level = IntegrityLevel.GREEN,
                hutchRating = 533,
                ratingChange = 6,
                verifiedMatches = 31,
                scoreOnlyMatches = 2,
                streamCompliancePercent = 94,
                confidencePercent = 97,
                evidenceSummary = "Verified performance, results and rating movement remain inside the expected long-term range.",
                recommendedAction = "No review needed.",
                appealStatus = "NO APPEAL OPEN"
            )
        )
    }

    // Recomputed on every recomposition rather than remembered, so a filter change is reflected
    // immediately; sortedByDescending is stable, so cases with equal priority keep their
    // declaration order.
    val filteredCases = previewCases
        .filter {
            // IntegrityFilter and IntegrityLevel are separate types, so they are matched by
            // constant name; renaming a constant in one enum but not the other would silently
            // empty that filter, while ALL always passes every case.
            selectedFilter == IntegrityFilter.ALL ||
                it.level.name == selectedFilter.name
        }
        .sortedByDescending { it.level.priority }

    // Snapshot totals are taken over all preview cases, not the filtered queue, so the metric
    // tiles do not change when a filter is picked; here score-only is 11+9+4+2 = 26.
    val totalScoreOnly = previewCases.sumOf { it.scoreOnlyMatches }
    // Here verified is 18+14+22+31 = 85.
    val totalVerified = previewCases.sumOf { it.verifiedMatches }
    // Integer percentage of verified matches out of all matches, truncated by toInt: 85 / (85 +
    // 26) = 0.7657, times 100 gives 76.57, so the tile shows 76%.
    val streamedShare =
        if (totalVerified + totalScoreOnly == 0) {
            // With no matches at all the share is reported as 0 instead of dividing by zero.
            0
        } else {
            ((totalVerified.toFloat() / (totalVerified + totalScoreOnly)) * 100f).toInt()
        }

    // Surface supplies the full-screen league background behind the scrolling content.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = LeagueCommandBackground
    ) {
        // A plain scrolling Column rather than a lazy list, so every review card is composed at
        // once; this suits a short queue, and each section below is spaced 14dp apart.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The back action delegates entirely to the caller; no local state is cleared here.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp),
                border = BorderStroke(2.dp, LeagueCommandGold),
                shape = RoundedCornerShape(14.dp)
            ) {
                Text(
                    text = "← BACK TO LEAGUE OPERATORS",
                    color = LeagueCommandText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
            }

            Text(
                text = "LEAGUE OPERATOR INTEGRITY CENTER",
                color = LeagueCommandText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 35.sp
            )

            Text(
                text =
                    "Hutch Vision helps you find the matches worth reviewing. It does not accuse players " +
                    "and it never replaces the operator's judgment.",
                color = LeagueCommandMuted,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 25.sp
            )

            // Blue notice flagging that the cards below are demo entries and not live player
            // evidence.
            IntegrityNotice(
                title = "PREVIEW DATA ONLY",
                body =
                    "The review cases on this first screen are intentionally labeled DEMO PLAYER. " +
                    "Live player evidence will replace them when match verification, BHR history and " +
                    "Hutch Vision signals are connected.",
                accent = LeagueCommandBlue
            )

            Text(
                text = "LEAGUE SNAPSHOT",
                color = LeagueCommandGold,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )

            // Snapshot tiles sit in two rows of two, each tile weighted 1f so both halves of a row
            // share its width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Counts RED or ORANGE cases across the whole list, which gives 2 here (players A
                // and B) whatever filter is selected.
                IntegrityMetricCard(
                    label = "NEEDS REVIEW",
                    value =
                        previewCases.count {
                            it.level == IntegrityLevel.RED ||
                                it.level == IntegrityLevel.ORANGE
                        }.toString(),
                    accent = LeagueCommandRed,
                    modifier = Modifier.weight(1f)
                )
                IntegrityMetricCard(
                    label = "VERIFIED",
                    value = totalVerified.toString(),
                    accent = LeagueCommandGreen,
                    modifier = Modifier.weight(1f)
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                IntegrityMetricCard(
                    label = "SCORE ONLY",
                    value = totalScoreOnly.toString(),
                    accent = LeagueCommandGold,
                    modifier = Modifier.weight(1f)
                )
                // Shows the truncated streamed share computed above, e.g. "76%".
                IntegrityMetricCard(
                    label = "STREAM RATE",
                    value = "$streamedShare%",
                    accent = LeagueCommandBlue,
                    modifier = Modifier.weight(1f)
                )
            }

            Text(
                text = "REVIEW QUEUE",
                color = LeagueCommandText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )

            // Tapping a filter writes selectedFilter, which recomposes this screen and recomputes
            // filteredCases.
            IntegrityFilterRow(
                selectedFilter = selectedFilter,
                onSelected = { selectedFilter = it }
            )

            // Every filter button emits ALL or one of the four level names, and each level has
            // exactly one preview case, so this empty-state notice appears only if the case list
            // or the levels change.
            if (filteredCases.isEmpty()) {
                IntegrityNotice(
                    title = "NO PLAYERS IN THIS REVIEW LEVEL",
                    body =
                        "That is the result operators want to see. A player only belongs in a review queue " +
                        "when repeated evidence supports it.",
                    accent = LeagueCommandGreen
                )
            } else {
                // Cards are emitted in the sorted order without keys, so Compose matches them by
                // position between recompositions.
                filteredCases.forEach { reviewCase ->
                    IntegrityReviewCard(reviewCase)
                }
            }

            // Fixed policy notice that is always shown below the queue, whatever the filter.
            IntegrityNotice(
                title = "FAIRNESS LOCK",
                body =
                    "No single unusual match proves sandbagging. Major decisions require multiple matches, " +
                    "explainable evidence, preserved video when available, operator review and an appeal " +
                    "path. Nationals eligibility remains protected by the existing Nationals Lock policy.",
                accent = LeagueCommandGreen
            )

            Text(
                text = "STREAM THE MATCH • BUILD THE EVIDENCE • PROTECT THE LEAGUE",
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
 * Lays out the five filter buttons in two rows, ALL/RED/ORANGE and then YELLOW/GREEN. Each button
 * is weighted 1f within its own row, so the first row's buttons take thirds and the second row's
 * take halves. Each button's selected flag comes from equality with the current filter, and each
 * tap passes its fixed constant to onSelected.
 */
@Composable
private fun IntegrityFilterRow(
    selectedFilter: IntegrityFilter,
    onSelected: (IntegrityFilter) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            IntegrityFilterButton(
                label = "ALL",
                selected = selectedFilter == IntegrityFilter.ALL,
                accent = LeagueCommandBlue,
                modifier = Modifier.weight(1f),
                onClick = { onSelected(IntegrityFilter.ALL) }
            )
            IntegrityFilterButton(
                label = "RED",
                selected = selectedFilter == IntegrityFilter.RED,
                accent = LeagueCommandRed,
                modifier = Modifier.weight(1f),
                onClick = { onSelected(IntegrityFilter.RED) }
            )
            IntegrityFilterButton(
                label = "ORANGE",
                selected = selectedFilter == IntegrityFilter.ORANGE,
                accent = IntegrityOrange,
                modifier = Modifier.weight(1f),
                onClick = { onSelected(IntegrityFilter.ORANGE) }
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            IntegrityFilterButton(
                label = "YELLOW",
                selected = selectedFilter == IntegrityFilter.YELLOW,
                accent = LeagueCommandGold,
                modifier = Modifier.weight(1f),
                onClick = { onSelected(IntegrityFilter.YELLOW) }
            )
            IntegrityFilterButton(
                label = "GREEN",
                selected = selectedFilter == IntegrityFilter.GREEN,
                accent = LeagueCommandGreen,
                modifier = Modifier.weight(1f),
                onClick = { onSelected(IntegrityFilter.GREEN) }
            )
        }
    }
}

/**
 * Draws one outlined filter button in its accent colour. Selection is shown two ways: a 3dp border
 * instead of 1dp, and a check mark appended to the label. Appearance is driven entirely by the
 * selected argument passed in, with no state of its own.
 */
@Composable
private fun IntegrityFilterButton(
    label: String,
    selected: Boolean,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 56.dp),
        border = BorderStroke(
            width = if (selected) 3.dp else 1.dp,
            color = accent
        ),
        shape = RoundedCornerShape(12.dp)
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

/**
 * Snapshot tile that shows the value large in its accent colour above a smaller label; width comes
 * from the caller's modifier, which here is a row weight.
 */
@Composable
private fun IntegrityMetricCard(
    label: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = LeagueCommandPanel
        ),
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
 * Renders one review case as a bordered card. The border, level name and rating line all share an
 * accent chosen from the case's level. The card stacks the player label and level, the rating and
 * signed movement, a one-line match and compliance summary, the evidence and next-step texts, and
 * the appeal status. It only reads the case and holds no state.
 */
@Composable
private fun IntegrityReviewCard(
    reviewCase: IntegrityReviewCase
) {
    // The when is an exhaustive expression over IntegrityLevel, so adding a level will not compile
    // until a colour branch is added here.
    val accent =
        when (reviewCase.level) {
            IntegrityLevel.RED -> LeagueCommandRed
            IntegrityLevel.ORANGE -> IntegrityOrange
            IntegrityLevel.YELLOW -> LeagueCommandGold
            IntegrityLevel.GREEN -> LeagueCommandGreen
        }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = LeagueCommandPanel
        ),
        border = BorderStroke(2.dp, accent)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = reviewCase.playerLabel,
                    modifier = Modifier.weight(1f),
                    color = LeagueCommandText,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black
                )
                // Shows the raw enum constant name (for example "RED") as the level badge.
                Text(
                    text = reviewCase.level.name,
                    color = accent,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
            }

            // signed() forces a sign on the movement, so player A reads "HUTCH RATING 642 • +71
            // RECENT MOVEMENT".
            Text(
                text =
                    "HUTCH RATING ${reviewCase.hutchRating} • " +
                        "${reviewCase.ratingChange.signed()} RECENT MOVEMENT",
                color = accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )

            // All four counts share one Text separated by bullets, and wrap onto extra lines at
            // the set lineHeight on narrow screens.
            Text(
                text =
                    "${reviewCase.verifiedMatches} VERIFIED • " +
                        "${reviewCase.scoreOnlyMatches} SCORE ONLY • " +
                        "${reviewCase.streamCompliancePercent}% STREAM COMPLIANCE • " +
                        "${reviewCase.confidencePercent}% CONFIDENCE",
                color = LeagueCommandMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp
            )

            Text(
                text = "WHY THIS IS HERE",
                color = LeagueCommandGold,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black
            )

            Text(
                text = reviewCase.evidenceSummary,
                color = LeagueCommandText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 23.sp
            )

            Text(
                text = "OPERATOR NEXT STEP",
                color = LeagueCommandBlue,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black
            )

            Text(
                text = reviewCase.recommendedAction,
                color = LeagueCommandText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 23.sp
            )

            Text(
                text = reviewCase.appealStatus,
                color = LeagueCommandMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * Full-width titled panel used for the preview, empty-queue and fairness messages; only the title
 * and border take the accent colour, while the body stays in the standard text colour.
 */
@Composable
private fun IntegrityNotice(
    title: String,
    body: String,
    accent: Color
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = LeagueCommandPanel
        ),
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

/**
 * Formats a rating change with an explicit sign: 71 becomes "+71" and zero becomes "+0".
 */
private fun Int.signed(): String {
    return if (this >= 0) {
        "+$this"
    } else {
        // Negative values already carry a minus from toString, so -5 stays "-5".
        toString()
    }
}
