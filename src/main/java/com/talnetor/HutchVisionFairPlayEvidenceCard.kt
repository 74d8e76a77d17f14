/*
 * Renders a full-width card of fair-play vision evidence from a HutchVisionFairPlayPresentation.
 * The card stacks a title, the badge, the headline, four metric labels, the detail text and a
 * fixed disclaimer. It does no formatting of its own:
 * HutchVisionFairPlayPresentationContract.build writes every label, so wording changes belong
 * there. The verified flag picks the one accent colour shared by the border and the badge.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HutchVisionFairPlayEvidenceCard(
    presentation: HutchVisionFairPlayPresentation,
    modifier: Modifier = Modifier
) {
    // The accent is computed once so the border and the badge always match. The contract sets
    // verified only for VISION_VERIFIED, so PARTIAL and NOT_VERIFIED share the second colour.
    val accent = if (presentation.verified) {
        Color(0xFF49E58B)
    } else {
        Color(0xFFFFC857)
    }

    // The caller's modifier is extended, not replaced, and fillMaxWidth comes after it, so the
    // card always fills the available width.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF0D1711)
        ),
        border = BorderStroke(width = 2.dp, color = accent)
    ) {
        // The Column starts from a fresh Modifier, so the caller's modifiers apply only to the
        // outer card. Every line here is separated by 8dp.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "HUTCH VISION FAIR PLAY™",
                color = Color(0xFFF5F8F6),
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            // The badge is the largest text, and it is the only text drawn in the status-dependent
            // accent.
            Text(
                text = presentation.badge,
                color = accent,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = presentation.headline,
                color = Color(0xFFF5F8F6),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp
            )
            // The confidence line has a fixed colour of its own, whatever the verification status.
            Text(
                text = presentation.confidenceLabel,
                color = Color(0xFF61B8FF),
                fontSize = 17.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = presentation.streamedLabel,
                color = Color(0xFFF5F8F6),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = presentation.cameraCoverageLabel,
                color = Color(0xFFF5F8F6),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = presentation.interruptionLabel,
                color = Color(0xFFF5F8F6),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The detail is the verification reason passed through verbatim and may run to several
            // lines, hence the explicit line height.
            Text(
                text = presentation.detail,
                color = Color(0xFFA6B3AA),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp
            )
            // This disclaimer is a constant and appears under every status, including
            // VISION_VERIFIED.
            Text(
                text = "Vision provides measured evidence, not an automatic cheating verdict. Official results and operator decisions remain human-authoritative.",
                color = Color(0xFFA6B3AA),
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }
    }
}
