/*
 * Builds a dark Material3 color scheme from the BhColors palette and exposes TalneTorTheme, which
 * applies that scheme and Typography to the given composable content. Several slots share one
 * palette color: secondary and tertiary both use gold, and outline and outlineVariant both use
 * stroke.
 */
package com.talnetor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Dark-only color scheme wired to the Material3 slots.
 */
private val BilliardHutchColorScheme = darkColorScheme(
    primary = BhColors.brand,
    onPrimary = BhColors.onBrand,
    primaryContainer = BhColors.brandSoft,
    onPrimaryContainer = BhColors.brand,
    secondary = BhColors.gold,
    onSecondary = BhColors.onBrand,
    tertiary = BhColors.gold,
    onTertiary = BhColors.onBrand,
    background = BhColors.bg,
    onBackground = BhColors.textPrimary,
    surface = BhColors.surface,
    onSurface = BhColors.textPrimary,
    surfaceVariant = BhColors.surfaceRaised,
    onSurfaceVariant = BhColors.textMuted,
    error = BhColors.live,
    onError = BhColors.textPrimary,
    outline = BhColors.stroke,
    outlineVariant = BhColors.stroke,
    surfaceContainer = BhColors.surface,
    surfaceContainerHigh = BhColors.surfaceRaised,
)

@Composable
fun TalneTorTheme(
    content: @Composable () -> Unit
) {
    // Composables inside this call read the palette through MaterialTheme.colorScheme; those
    // outside it fall back to Material3's default scheme instead.
    MaterialTheme(
        colorScheme = BilliardHutchColorScheme,
        typography = Typography,
        content = content
    )
}
