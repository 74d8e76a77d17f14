/*
 * Holds fixed pieces of Compose UI as lambda fields on a single object, so each screen that uses
 * one gets the same lambda instance instead of building a new one. The pieces are a
 * back-to-bracket label for a row, a centered two-letter mark, and two card bodies made of text, a
 * divider, rows and a badge. The receiver types only let each piece run inside the matching Row or
 * Column scope. The fields are var, so code in the module can reassign one, and that changes what
 * every caller shows.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, non-capturing composable lambdas used by the mega tournament command screen.
internal object ComposableSingletons {
    /**
     * The RowScope receiver makes this a row content slot, such as a button's content, and the
     * fixed text needs no state from the caller.
     */
    internal var backToBracketLabel: @Composable RowScope.() -> Unit =
        { Text("← BRACKET", fontSize = 10.sp, fontWeight = FontWeight.Black) }
    /**
     * fillMaxSize makes the Column take the whole box the caller gives it, so centering places the
     * text in the middle of that box rather than only within the text's own bounds.
     */
    internal var bhMark: @Composable () -> Unit =
        {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) { Text("BH", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Black) }
        }
    internal var lambda3: @Composable () -> Unit =
        {}
    /**
     * Although it runs in the caller's ColumnScope, it lays out its own Column with 14dp padding
     * and 10dp gaps between children, so its spacing does not depend on how the caller's Column is
     * arranged.
     */
    internal var compuSportBarCardContent: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "THE COMPUSPORT BAR — AND HOW WE CLEAR IT",
                    color = MegaPurple,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
                // The + pieces join into one paragraph, and a 15sp line height on 10sp text gives
                // a 1.5 line spacing for the wrapped lines.
                Text(
                    "CompuSport already handles brackets, schedules, surface assignments, " +
                    "scorecards, notifications, registration, payments and statistics. " +
                    "BilliardHutch must make those jobs faster while adding the pool " +
                    "ecosystem they do not unify.",
                    color = MegaText,
                    fontSize = 10.sp,
                    lineHeight = 15.sp
                )
                // The divider separates the intro paragraph from the comparison rows below it.
                HorizontalDivider(color = MegaBorder)
                // Each MegaAdvantageRow takes two strings: the existing capability first, then the
                // response to it; the five rows appear in the order written.
                MegaAdvantageRow(
                    "256-player bracket sections",
                    "4,096-player capacity with automatic linked sections"
                )
                MegaAdvantageRow(
                    "Schedules and table assignment",
                    "Conflict guard, one-tap broken-table evacuation and Undo"
                )
                MegaAdvantageRow(
                    "Player app navigation",
                    "One My Match button: table, opponent, clock and scorecard"
                )
                MegaAdvantageRow(
                    "External live-video sharing",
                    "Native BilliardHutch Live with Music Guard and authorization lock"
                )
                MegaAdvantageRow(
                    "Tournament and league tools",
                    "One account for league, tournament, stream, TV, Calcutta " +
                    "and profiles"
                )
                // The badge comes after all the rows, so it closes the card.
                MegaBadge("DESIGN TARGET LOCKED", MegaPurple)
            }
        }
    /**
     * This uses the same inner-Column layout as compuSportBarCardContent, so both cards keep matching padding and
     * spacing.
     */
    internal var foundationStatusCardContent: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This heading is 12sp, one size smaller than the 13sp heading of the other card.
                Text(
                    "FOUNDATION STATUS",
                    color = MegaText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )
                // MegaStatusRow takes a label, a description and a color; the three rows go from
                // built, to next, to before money, with colors MegaGreen, MegaGold and MegaRed in
                // that order.
                MegaStatusRow(
                    "BUILT NOW",
                    "Capacity engine, linked bracket sections, collision guard, " +
                    "15-minute call clock, responsive Command Center and peak-load " +
                    "simulation",
                    MegaGreen
                )
                MegaStatusRow(
                    "NEXT LAYER",
                    "Cloud database, account roles, player registration, payments, " +
                    "push notifications and My Match player screen",
                    MegaGold
                )
                MegaStatusRow(
                    "BEFORE REAL MONEY",
                    "Security review, payment reconciliation, recovery drills, " +
                    "venue load tests and independent tournament-director testing",
                    MegaRed
                )
            }
        }
}
