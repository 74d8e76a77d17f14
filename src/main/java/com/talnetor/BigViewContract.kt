package com.talnetor

/**
 * Sizing for the optional BigView mode: a capped font scale multiplier and
 * larger phone navigation and tablet rail dimensions.
 */
object BigViewContract {
    const val FONT_SCALE_MULTIPLIER = 1.45f
    const val MAX_FONT_SCALE = 2.0f
    const val NORMAL_PHONE_NAV_HEIGHT_DP = 44
    const val BIG_PHONE_NAV_HEIGHT_DP = 58
    const val NORMAL_TABLET_RAIL_WIDTH_DP = 188
    const val BIG_TABLET_RAIL_WIDTH_DP = 224

    /**
     * With BigView on, a base of 1.0 becomes 1.45, and 1.5 becomes 2.0 instead of 2.175. With it
     * off, the base is returned unchanged, even above the cap.
     */
    fun adjustedFontScale(baseFontScale: Float, enabled: Boolean): Float =
        if (!enabled) baseFontScale
        else (baseFontScale * FONT_SCALE_MULTIPLIER).coerceAtMost(MAX_FONT_SCALE)

    fun phoneNavHeightDp(enabled: Boolean): Int =
        if (enabled) BIG_PHONE_NAV_HEIGHT_DP else NORMAL_PHONE_NAV_HEIGHT_DP

    fun tabletRailWidthDp(enabled: Boolean): Int =
        if (enabled) BIG_TABLET_RAIL_WIDTH_DP else NORMAL_TABLET_RAIL_WIDTH_DP
}
