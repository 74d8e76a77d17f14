/*
 * Holds the front-door welcome flow's fixed composable content as singleton lambdas, so callers
 * reuse one instance instead of building a new lambda on each recomposition. The loading lambda
 * draws a whole screen on its own, while the others fill slots: the benefits block expects a
 * Column's scope and the two labels expect a Row's scope, such as a button's content. The benefits
 * block renders whatever `FrontDoorOnboardingContract.joinBenefits` holds. No lambda keeps state
 * or depends on the others, so they can be used in any order.
 */
package com.talnetor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talnetor.ui.theme.BhColors
import com.talnetor.ui.theme.BhType

object ComposableSingletonsBilliardHutchWelcomeFlow {
    /**
     * Fills the screen inside the status and navigation bar insets; `spacedBy` with
     * `CenterVertically` keeps the three children 28dp apart and centres the group as a block.
     */
    internal val frontDoorLoadingContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            FrontDoorWordmark()
            // No progress value is passed, so the indicator spins indeterminately until the caller
            // swaps this content out.
            CircularProgressIndicator(
                modifier = Modifier.size(52.dp),
                color = DoorAccent,
                strokeWidth = 4.dp,
            )
            Text(
                text = "Opening BilliardHutch…",
                color = DoorSoft,
                style = BhType.body.copy(fontSize = 20.sp),
            )
        }
    }

    /**
     * Runs in the caller's Column, so spacing between items comes from that Column; the heading
     * always shows, and an empty `joinBenefits` leaves only the heading.
     */
    internal val joinBenefitsContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "WHAT YOU GET",
            color = Brass,
            style = BhType.eyebrow,
        )
        FrontDoorOnboardingContract.joinBenefits.forEach { item ->
            Row(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Bullet dot aligned with the first line of the title
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .size(10.dp)
                        .background(DoorAccent, CircleShape),
                )
                // The parent row merges semantics, so screen readers announce the title and detail
                // together as one item.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = item.title,
                        color = DoorText,
                        style = BhType.title.copy(fontSize = 18.sp, lineHeight = 22.sp),
                    )
                    // The detail uses the title colour at 86% alpha and the same 22sp line height,
                    // so the two lines sit on one rhythm.
                    Text(
                        text = item.detail,
                        color = DoorText.copy(alpha = 0.86f),
                        style = BhType.body.copy(fontSize = 16.sp, lineHeight = 22.sp),
                    )
                }
            }
        }
    }

    internal val signInButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "I'M ALREADY HERE  \u2022  SIGN IN",
            color = BhColors.brand,
            style = BhType.button.copy(fontSize = 17.sp),
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Uses the plain button style, unlike the sign-in label, which raises the font to 17sp.
     */
    internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "← BACK",
            color = DoorAccent,
            style = BhType.button,
        )
    }
}
