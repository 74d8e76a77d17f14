/*
 * Classifies a search query, normalizes it for id or name matching, and fixes the result cap.
 */
package com.talnetor

import java.util.Locale

object CloudPlayerSearchContract {
    const val RESULT_LIMIT = 25L

    fun normalizedPlayerId(query: String): String =
        query.trim().uppercase(Locale.US)

    fun normalizedNamePrefix(query: String): String =
        query.trim().lowercase(Locale.US)

    fun mode(query: String): CloudPlayerSearchMode = when {
        query.trim().isBlank() -> CloudPlayerSearchMode.DEFAULT_PAGE
        // The id check is case-insensitive: " bhl-7 " trims and uppercases to "BHL-7", which gives
        // PLAYER_ID.
        normalizedPlayerId(query).startsWith("BHL-") -> CloudPlayerSearchMode.PLAYER_ID
        else -> CloudPlayerSearchMode.NAME_PREFIX
    }
}
