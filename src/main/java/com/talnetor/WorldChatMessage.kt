/*
 * One chat message: its sender, its text and an accent colour.
 */
package com.talnetor

import androidx.compose.ui.graphics.Color

internal data class WorldChatMessage(
    val sender: String,
    val message: String,
    val accent: Color
)
