/*
 * Names the match sources and their wire strings.
 */
package com.talnetor

import java.util.Locale

enum class BilliardHutchMatchSource(val wireValue: String) {
    TOURNAMENT("tournament"),
    LEAGUE("league");

    companion object {
        /**
         * Input is trimmed and lowercased with Locale.ROOT, so " LEAGUE " parses; any other text
         * yields null.
         */
        fun fromWire(value: String): BilliardHutchMatchSource? = when (value.trim().lowercase(Locale.ROOT)) {
            TOURNAMENT.wireValue -> TOURNAMENT
            LEAGUE.wireValue -> LEAGUE
            else -> null
        }
    }
}
