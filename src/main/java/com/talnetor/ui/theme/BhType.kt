package com.talnetor.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * App type scale.
 *
 * Slot mapping:
 *   hero/body/caption                  -> sans
 *   eyebrow/title/button/label/score   -> condensed
 */
object BhType {
    /** hero — 44/48 sans Black */
    val hero = TextStyle(
        fontFamily = BhFonts.Sans,
        fontWeight = FontWeight.Black,
        fontSize = 44.sp,
        lineHeight = 48.sp,
        letterSpacing = (-0.5).sp,
    )

    /** eyebrow — 15/20 condensed Bold, wide tracking */
    val eyebrow = TextStyle(
        fontFamily = BhFonts.Condensed,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        letterSpacing = 4.sp,
    )

    /** title — 24/28 condensed Bold */
    val title = TextStyle(
        fontFamily = BhFonts.Condensed,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        lineHeight = 28.sp,
        letterSpacing = 0.5.sp,
    )

    /** button — 20/24 condensed Bold */
    val button = TextStyle(
        fontFamily = BhFonts.Condensed,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 24.sp,
        letterSpacing = 1.sp,
    )

    /** label — 13/16 condensed Bold */
    val label = TextStyle(
        fontFamily = BhFonts.Condensed,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        lineHeight = 16.sp,
        letterSpacing = 1.sp,
    )

    /** body — 17/24 sans Regular */
    val body = TextStyle(
        fontFamily = BhFonts.Sans,
        fontWeight = FontWeight.Normal,
        fontSize = 17.sp,
        lineHeight = 24.sp,
    )

    /** caption — 14/20 sans Regular */
    val caption = TextStyle(
        fontFamily = BhFonts.Sans,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )

    /** score — 40/44 condensed Bold, tabular figures */
    val score = TextStyle(
        fontFamily = BhFonts.Condensed,
        fontWeight = FontWeight.Bold,
        fontSize = 40.sp,
        lineHeight = 44.sp,
        fontFeatureSettings = "tnum",
    )
}
