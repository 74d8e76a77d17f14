package com.talnetor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code here can create or read it.
 */
private data class MyMatchDetail(
    val label: String,
    val tint: Color,
    val icon: ImageVector,
)
