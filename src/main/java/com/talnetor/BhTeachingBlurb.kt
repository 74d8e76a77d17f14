/*
 * Draws a tip card: a full-width dark surface with rounded corners and a thin border, holding
 * three texts stacked top to bottom. These are a bold accent title, the caller's message, and a
 * fixed muted tagline. The caller's modifier goes on the outer Surface, and fillMaxWidth is added
 * after it.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
 * The 0xFF alpha byte makes each of these colors fully opaque; they are private, so only this card
 * uses them.
 */
private val TeachingBackground = Color(0xFF101713)
private val TeachingBorder = Color(0xFF3F5C49)
private val TeachingAccent = Color(0xFFF4C84B)
private val TeachingText = Color(0xFFF4F7F5)
private val TeachingMuted = Color(0xFFB4C0B8)

@Composable
fun BhTeachingBlurb(title: String = "QUICK TIP", message: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = TeachingBackground, border = BorderStroke(1.dp, TeachingBorder)) {
        // The padding starts from a new Modifier, so the caller's modifier is applied only once,
        // on the Surface.
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = title, color = TeachingAccent, fontSize = 14.sp, fontWeight = FontWeight.Black)
            // A 23sp line height over a 16sp font spaces out messages that wrap onto several
            // lines.
            Text(text = message, modifier = Modifier.padding(top = 3.dp), color = TeachingText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
            // This tagline is fixed and shows whatever title and message are passed.
            Text(text = "BilliardHutch teaches you while you play.", modifier = Modifier.padding(top = 4.dp), color = TeachingMuted, fontSize = 13.sp)
        }
    }
}
