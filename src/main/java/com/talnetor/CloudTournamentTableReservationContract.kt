/*
 * Turns raw table labels into short labels and document ids.
 */
package com.talnetor

import java.util.Locale

object CloudTournamentTableReservationContract {
    /**
     * Example: "  Table 3 " becomes "3"; results are capped at 60 characters.
     */
    fun canonicalLabel(raw: String): String =
        raw.trim().replace(Regex("^table\\s+", RegexOption.IGNORE_CASE), "").trim().take(60)

    /**
     * A blank label yields an empty id.
     */
    fun documentId(raw: String): String =
        canonicalLabel(raw).lowercase(Locale.US).takeIf { it.isNotBlank() }?.let(CloudTournamentContract::safeDocumentId) ?: ""
}
