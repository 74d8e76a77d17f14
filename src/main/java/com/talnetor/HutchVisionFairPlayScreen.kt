/*
 * Renders a static, scrollable information screen in Jetpack Compose, holding no state except the
 * scroll position. HutchVisionFairPlayScreen stacks a header, four FairPlayCard panels, a
 * ReviewChip, a featured heading, a StreamKitProgramCard and a closing text block in one scrolling
 * Column. FairPlayCard and ReviewChip share a dark container colour and a 1 dp border tinted by
 * the caller's accent, which also colours their titles. StreamKitProgramCard draws its own card
 * and lists three milestone and reward pairs through StreamKitStep. All text is hard-coded, so
 * nothing needs loading and there is no call order beyond normal composition.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entry composable with no parameters, so each composition draws the same content and only the
 * scroll offset varies.
 */
@Composable
fun HutchVisionFairPlayScreen() {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFF040806)
    ) {
        // verticalScroll comes before padding, so the 16 dp inset belongs to the scrolled content
        // and moves with it. spacedBy(14.dp) puts gaps only between children, not before the first
        // or after the last.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title and tagline share a nested Column, so they sit 6 dp apart while the outer
            // 14 dp gap treats the pair as one item.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "👁️ HutchVision FairPlay",
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = "Skill thinks fast. Bias lingers long.",
                    color = Color(0xFF8FA6C8),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Each FairPlayCard fills the width, and its accent colours both the border and the
            // title.
            FairPlayCard(
                title = "🧽 Every Frame Gets a Chance",
                accent = Color(0xFF22C55E),
                body = "Every frame starts clean. No carried-over assumptions. No invisible frame-to-frame bias."
            )

            FairPlayCard(
                title = "✂️ Suspicious Overlap Is Contained",
                accent = Color(0xFFEAB308),
                body = "Risky table overlap does not decide the call by itself. Nothing broad enough to explain the whole frame gets a vote."
            )

            FairPlayCard(
                title = "✅ Clear Shot Still Counts",
                accent = Color(0xFF22D3EE),
                body = "If one object clearly fits the cue best, the call can still trust that verdict after containment."
            )

            FairPlayCard(
                title = "ℹ️ Why FairPlay Protects AI Library Hours",
                accent = Color(0xFFF59E0B),
                body = "Streams generate usable training moments. Review stays focused on the highest-value failures before cleanup."
            )

            // ReviewChip gets no modifier here, so it falls back to the default Modifier and wraps
            // its content width instead of spanning the screen like the cards.
            ReviewChip(
                title = "🧠 Nudge Moment",
                subtitle = "Stream nudges create clean review frames for the TrueLens AI library.",
                accent = Color(0xFF60A5FA)
            )

            Text(
                text = "Featured: Stream Kit + Overflow Alley Remix",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )
            StreamKitProgramCard()

            // The embedded line breaks force four separate lines, and the 24 sp lineHeight keeps
            // them evenly spaced at 17 sp text.
            Text(
                text = "StreamKit earns upgrades.\nOverflow Alley supplies audio.\nFairPlay protects the verdict.\nTrueLens learns from failure.",
                color = Color(0xFFE6EEF9),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 24.sp
            )
        }
    }
}

/**
 * The caller's modifier is applied only to the Card. The inner Column starts from a fresh
 * Modifier, so outside sizing changes the card and not its 10 dp inner padding. With no spacedBy,
 * the subtitle sits directly under the title.
 */
@Composable
internal fun ReviewChip(title: String, subtitle: String, accent: Color, modifier: Modifier = Modifier) {
    androidx.compose.material3.Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF101713)),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = Color(0xFFF4F8F5), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Width is fixed to fillMaxWidth, and there is no modifier parameter, so callers cannot resize or
 * offset the card.
 */
@Composable
internal fun FairPlayCard(title: String, accent: Color, body: String) {
    androidx.compose.material3.Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF101713)),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = accent, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(body, color = Color(0xFFF4F8F5), fontSize = 17.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
        }
    }
}

/**
 * A 2 dp border and a slightly different container colour set this card apart from the 1 dp
 * FairPlayCard style.
 */
@Composable
internal fun StreamKitProgramCard() {
    androidx.compose.material3.Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0D1712)),
        border = BorderStroke(2.dp, Color(0xFF8BC7FF))
    ) {
        // CenterHorizontally centres each child as a whole. Each StreamKitStep wraps its content
        // width, so it is centred as a block while its two lines stay start-aligned inside it.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "🎥 Stream Kit + Overflow Alley Remix",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                text = "Turn short videos into visible progress.\nEarn camera upgrades.\nKeep the studio playing original remixes.",
                color = Color(0xFFBFE7FF),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 22.sp
            )
            // The Spacer adds to the 6 dp spacedBy gaps on both sides, giving 6 + 4 + 6 = 16 dp
            // between the description and the first step.
            Spacer(modifier = Modifier.height(4.dp))
            StreamKitStep("❤️ Warm Up", "Lizard Tongue")
            StreamKitStep("❤️❤️  Getting Steady", "Love Anchor Style")
            StreamKitStep("❤️❤️❤️  Full HutchLens", "Cue Line")
            Text(
                text = "Fan videos, clips, and nudges can flow\ninto the same CueSynth pool\nto keep HutchVision training smarter.",
                color = Color(0xFFFFF0B3),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp
            )
        }
    }
}

/**
 * Draws the milestone in gold above the reward, 2 dp apart. With no modifier, its width follows
 * the wider of the two texts.
 */
@Composable
internal fun StreamKitStep(milestone: String, reward: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = milestone,
            color = Color(0xFFF4C84B),
            fontSize = 15.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = reward,
            color = Color(0xFFF4F8F5),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
