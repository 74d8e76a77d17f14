/*
 * Builds the app's scrolling home hub. It shows a wordmark, a greeting, a teaching blurb, one card
 * per entry in BilliardHutchHomeLayout.primary and one row per entry in
 * BilliardHutchHomeLayout.secondary. Every card and row passes its action's entry to the caller's
 * onOpen, so navigation is decided outside this screen. Primary cards also show a small pool table
 * drawn on a Canvas, and the card's list position picks the ball layout.
 */
package com.talnetor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talnetor.ui.components.BhCard
import com.talnetor.ui.theme.BhColors
import com.talnetor.ui.theme.BhType

/**
 * Keeps no state of its own apart from the remembered scroll position. Each tap only forwards
 * action.entry to onOpen.
 */
@Composable
fun BilliardHutchHubScreen(onOpen: (BilliardHutchHomeEntry) -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = BhColors.bg) {
        // The inset and padding modifiers come after verticalScroll, so they apply inside the
        // scrolling area. The status-bar and navigation-bar space therefore scrolls along with the
        // content instead of staying pinned.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With fillMaxWidth, heightIn(max = 52.dp) and ContentScale.Fit, the wordmark scales
            // to the available width but is never drawn taller than 52dp, keeping its aspect
            // ratio.
            Image(
                painter = painterResource(R.drawable.billiardhutch_live_wordmark),
                contentDescription = "BilliardHutch Live",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 52.dp),
                contentScale = ContentScale.Fit
            )
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("POOL LIVES HERE", color = BhColors.brand, style = BhType.eyebrow)
                // copy replaces only the font size and line height, so the rest of the hero style
                // is kept.
                Text(
                    "Welcome back.",
                    color = BhColors.textPrimary,
                    style = BhType.hero.copy(fontSize = 35.sp, lineHeight = 39.sp)
                )
                Text("Play. Stream. Compete.", color = BhColors.textMuted, style = BhType.body)
            }
            BhTeachingBlurb(
                title = "START HERE",
                message = "If you already have a match, open MY MATCH first. BilliardHutch will show your opponent, table and what to do next."
            )
            // Only the first card (index 0) gets primary emphasis. index % 3 cycles the art
            // through styles 0, 1 and 2, so the fifth card (index 4) uses style 1. An empty list
            // draws no cards, but the MORE header below still appears.
            BilliardHutchHomeLayout.primary.forEachIndexed { index, action ->
                HubActionCard(
                    eyebrow = action.eyebrow,
                    title = action.title,
                    helper = action.helper,
                    primary = index == 0,
                    ballStyle = index % 3,
                    onClick = { onOpen(action.entry) }
                )
            }
            Text("MORE", color = BhColors.textMuted, style = BhType.eyebrow, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            // Secondary actions use the plainer row, which has no table art and no primary flag.
            BilliardHutchHomeLayout.secondary.forEach { action ->
                HubSecondaryRow(
                    title = action.title,
                    helper = action.helper,
                    onClick = { onOpen(action.entry) }
                )
            }
        }
    }
}

/**
 * A compact tappable card with a title, a helper line and a trailing chevron, at least 72dp tall.
 */
@Composable
private fun HubSecondaryRow(title: String, helper: String, onClick: () -> Unit) {
    BhCard(
        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
        onClick = onClick,
        padding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left over, which pushes the chevron
            // to the right edge even when the text is short.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(title, color = BhColors.textPrimary, style = BhType.title.copy(fontSize = 19.sp))
                Text(helper, color = BhColors.textMuted, style = BhType.caption)
            }
            Text("›", color = BhColors.textMuted, style = BhType.title.copy(fontSize = 28.sp))
        }
    }
}

/**
 * A large tappable card, at least 126dp tall, with stacked text on the left and the pool-table art
 * on the right.
 */
@Composable
private fun HubActionCard(
    eyebrow: String,
    title: String,
    helper: String,
    primary: Boolean,
    ballStyle: Int,
    onClick: () -> Unit
) {
    BhCard(
        modifier = Modifier.fillMaxWidth().heightIn(min = 126.dp),
        primary = primary,
        onClick = onClick,
        padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The eyebrow uses the brand colour only on the primary card; every other card
                // uses the muted colour.
                Text(eyebrow, color = if (primary) BhColors.brand else BhColors.textMuted, style = BhType.label)
                Text(title, color = BhColors.textPrimary, style = BhType.title.copy(fontSize = 22.sp))
                Text(helper, color = BhColors.textMuted, style = BhType.caption)
            }
            // The art has a fixed 116 by 78dp size, so the text column absorbs any change in card
            // width.
            HubPoolTableArt(ballStyle = ballStyle, modifier = Modifier.size(width = 116.dp, height = 78.dp))
        }
    }
}

/**
 * Fixed colours for the felt, rail, pockets and sight markers, used only by the table art.
 */
private val HubPoolFelt = Color(0xFF17452F)
private val HubPoolRail = Color(0xFF4A2C1B)
private val HubPocket = Color(0xFF070708)
private val HubSight = Color(0xFFB59B73)

/**
 * Every measurement is a fraction of size.minDimension, so the drawing scales with its box. At the
 * card's 116 by 78 size, minDimension is 78, giving a rail corner radius of 9.36, a felt inset of
 * 7.8, and pocket and ball radii of 5.85, all in canvas units.
 */
@Composable
private fun HubPoolTableArt(ballStyle: Int, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val rail = size.minDimension * 0.12f
        val inset = size.minDimension * 0.10f
        // The rail fills the whole box first, and the felt is drawn over it, so drawing order is
        // what leaves a rail-coloured border of width inset.
        drawRoundRect(color = HubPoolRail, size = size, cornerRadius = CornerRadius(rail, rail))
        drawRoundRect(
            color = HubPoolFelt,
            topLeft = Offset(inset, inset),
            size = Size(size.width - inset * 2f, size.height - inset * 2f),
            cornerRadius = CornerRadius(rail * 0.6f, rail * 0.6f)
        )
        // The six pocket centres sit at the corners and the middle of the long sides. Each centre
        // lies less than one inset from the edge, so every pocket overlaps both the rail and the
        // felt.
        val pocketRadius = size.minDimension * 0.075f
        listOf(
            Offset(inset * 0.80f, inset * 0.80f),
            Offset(size.width / 2f, inset * 0.65f),
            Offset(size.width - inset * 0.80f, inset * 0.80f),
            Offset(inset * 0.80f, size.height - inset * 0.80f),
            Offset(size.width / 2f, size.height - inset * 0.65f),
            Offset(size.width - inset * 0.80f, size.height - inset * 0.80f)
        ).forEach { center -> drawCircle(HubPocket, pocketRadius, center) }
        // Sight dots sit at a quarter, half and three quarters of the width, on the top and bottom
        // rails, 0.42 inset from the outer edge.
        val sight = size.minDimension * 0.018f
        listOf(0.25f, 0.50f, 0.75f).forEach { x ->
            drawCircle(HubSight, sight, Offset(size.width * x, inset * 0.42f))
            drawCircle(HubSight, sight, Offset(size.width * x, size.height - inset * 0.42f))
        }
        // Balls share the pocket radius, 0.075 of minDimension.
        val ballRadius = size.minDimension * 0.075f
        // ballStyle selects one of three ball arrangements on the table.
        val cuePos = when (ballStyle) { 1 -> Offset(size.width * 0.36f, size.height * 0.44f); 2 -> Offset(size.width * 0.42f, size.height * 0.60f); else -> Offset(size.width * 0.32f, size.height * 0.55f) }
        // Any ballStyle other than 1 or 2, including negative values, falls to the else
        // arrangement, the same as style 0.
        val eightPos = when (ballStyle) { 1 -> Offset(size.width * 0.66f, size.height * 0.57f); 2 -> Offset(size.width * 0.70f, size.height * 0.40f); else -> Offset(size.width * 0.68f, size.height * 0.50f) }
        val orbitPos = when (ballStyle) { 1 -> Offset(size.width * 0.58f, size.height * 0.36f); 2 -> Offset(size.width * 0.58f, size.height * 0.66f); else -> Offset(size.width * 0.56f, size.height * 0.37f) }
        // The light ball goes to cuePos, the dark ball to eightPos and a brand-coloured ball to
        // orbitPos.
        drawCircle(Color(0xFFF5F3EE), ballRadius, cuePos)
        drawCircle(Color(0xFF101012), ballRadius, eightPos)
        drawCircle(BhColors.brand, ballRadius, orbitPos)
        // A light disc at 30% of the ball radius and then a dark dot at 16% are drawn on the dark
        // ball. The order matters: the smaller dot must come last to stay visible.
        drawCircle(Color(0xFFF5F3EE), ballRadius * 0.30f, eightPos)
        drawCircle(Color(0xFF101012), ballRadius * 0.16f, eightPos)
    }
}
