/*
 * Holds the app's fixed dark palette as constant Compose colors in ARGB hex; Theme.kt maps them
 * onto Material3 slots, so edits here flow into the scheme TalneTorTheme applies.
 */
package com.talnetor.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand color palette.
 * Dark theme only.
 */
object BhColors {
    val bg            = Color(0xFF0A0A0C)
    val surface       = Color(0xFF141418)
    val surfaceRaised = Color(0xFF1C1C22)
    val stroke        = Color(0xFF2A2A31)
    val textPrimary   = Color(0xFFF5F3EE)
    val textMuted     = Color(0xFFA3A09A)
    val brand         = Color(0xFFFF8A1F)
    val brandPressed  = Color(0xFFE0730D)
    /**
     * Leading byte 0x24 is alpha 36 of 255, about 14% opacity, so the orange blends over whatever
     * surface lies beneath.
     */
    val brandSoft     = Color(0x24FF8A1F)   // translucent brand tint
    val onBrand       = Color(0xFF0A0A0C)   // dark text on brand fills
    val gold          = Color(0xFFF2B84B)
    val live          = Color(0xFFFF3B30)
    val success       = Color(0xFF34C759)
    val twitch        = Color(0xFF9146FF)
}
