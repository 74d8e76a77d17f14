package com.talnetor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One labelled detail row of [MyMatchScreen].
 */
internal data class MyMatchDetail(
    val label: String,
    val tint: Color,
    val icon: ImageVector,
)
