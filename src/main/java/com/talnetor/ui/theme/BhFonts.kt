package com.talnetor.ui.theme

import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * App font families, backed by fonts available on the device.
 */
object BhFonts {
    /** Condensed Normal/Medium/Bold — titles, buttons, labels, scores. */
    val Condensed = FontFamily(
        Font(DeviceFontFamilyName("sans-serif-condensed"), FontWeight.Normal),
        Font(DeviceFontFamilyName("sans-serif-condensed"), FontWeight.Medium),
        Font(DeviceFontFamilyName("sans-serif-condensed"), FontWeight.Bold),
    )

    /** Neutral sans for hero, body and captions (system default). */
    val Sans = FontFamily.SansSerif
}
