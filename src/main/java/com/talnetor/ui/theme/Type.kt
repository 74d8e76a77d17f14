package com.talnetor.ui.theme

import androidx.compose.material3.Typography

/**
 * Material3 type slots filled from the app's BhType styles.
 */
val Typography = Typography(
    displayLarge = BhType.hero,
    displayMedium = BhType.score,
    titleLarge = BhType.title,
    titleMedium = BhType.eyebrow,
    labelLarge = BhType.button,
    labelMedium = BhType.label,
    bodyLarge = BhType.body,
    bodyMedium = BhType.body,
    bodySmall = BhType.caption,
)
