/*
 * Identifies a match by source, source id and match id, and folds them into one pipe-joined string
 * key; fromWire builds an identity from raw strings and returns null for an unknown source or
 * blank ids.
 */
package com.talnetor

data class BilliardHutchMatchIdentity(
    val source: BilliardHutchMatchSource,
    val sourceId: String,
    val matchId: String
) {
    /**
     * Ids are trimmed before the check, so a whitespace-only id like "  " makes the identity
     * incomplete.
     */
    val isComplete: Boolean
        get() = sourceId.trim().isNotEmpty() && matchId.trim().isNotEmpty()

    /**
     * Each id is trimmed and then escaped, so TOURNAMENT, " a|b ", "7" gives
     * "bhm1|tournament|a%7Cb|7"; this does not check isComplete, so blank ids yield empty
     * segments.
     */
    val canonicalKey: String
        get() = listOf(
            KEY_VERSION,
            source.wireValue,
            encodePart(sourceId.trim()),
            encodePart(matchId.trim())
        ).joinToString("|")

    companion object {
        private const val KEY_VERSION = "bhm1"

        fun fromWire(
            source: String,
            sourceId: String,
            matchId: String
        ): BilliardHutchMatchIdentity? {
            val typedSource = BilliardHutchMatchSource.fromWire(source) ?: return null
            // The ids are stored as given, untrimmed; only isComplete and canonicalKey trim them.
            return BilliardHutchMatchIdentity(
                source = typedSource,
                sourceId = sourceId,
                matchId = matchId
            ).takeIf { it.isComplete }
        }

        // Escapes '%' and the '|' separator so key parts stay unambiguous.
        private fun encodePart(value: String): String = buildString(value.length) {
            value.forEach { char ->
                when (char) {
                    '%' -> append("%25")
                    '|' -> append("%7C")
                    else -> append(char)
                }
            }
        }
    }
}
