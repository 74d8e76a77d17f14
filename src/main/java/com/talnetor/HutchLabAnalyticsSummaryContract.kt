/*
 * Accepts only 7- or 30-day windows and turns a nullable completion percentage into display text:
 * null gives a no-sessions message, negative values clamp to "0%", and values over 100 are shown
 * with a warning.
 */
package com.talnetor

import kotlin.math.round

object HutchLabAnalyticsSummaryContract {
    val supportedWindows: Set<Int> = setOf(7, 30)

    fun validWindow(windowDays: Int): Boolean = windowDays in supportedWindows

    fun completionLabel(percent: Double?): String = when {
        percent == null -> "NO LIVE SESSIONS YET"
        percent < 0.0 -> "0%"
        // Values over 100 are still printed rather than capped; for example, 112.34 rounds to
        // 112.3 and gets the exceed suffix.
        percent > 100.0 -> "${formatPercent(percent)}% • ENDS EXCEED STARTS"
        else -> "${formatPercent(percent)}%"
    }

    // One decimal place; whole numbers are shown without the ".0".
    private fun formatPercent(value: Double): String {
        val rounded = round(value * 10.0) / 10.0
        // For example, 87.96 rounds to 88.0, which has no fraction and so prints as "88".
        return if (rounded % 1.0 == 0.0) rounded.toInt().toString() else rounded.toString()
    }
}
