/*
 * Builds a readable event ID from a season, a name, up to two country letters and a start time,
 * with fallbacks for empty parts.
 */
package com.talnetor

import java.util.Locale

object BhptEventIdFactory {
    fun create(
        seasonId: String,
        name: String,
        countryCode: String,
        startsAtMillis: Long
    ): String {
        val season = token(seasonId).ifBlank { "SEASON" }
        val event = token(name).ifBlank { "EVENT" }.take(32)
        val country = countryCode.trim().uppercase(Locale.ROOT)
            .filter { it.isLetter() }
            .take(2)
            .ifBlank { "XX" }

        // For example, season "s1 tour", name "Open!", country "gb" and start 1000 give
        // "BHPT-S1-TOUR-GB-1000-OPEN".
        return "BHPT-$season-$country-$startsAtMillis-$event".take(120)
    }

    private fun token(value: String): String =
        value.trim().uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9]+"), "-")
            .trim('-')
}
