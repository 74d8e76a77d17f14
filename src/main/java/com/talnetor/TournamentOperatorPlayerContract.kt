/*
 * Checks operator-entered player details and tournament ids, returning the first failing rule as
 * an uppercase message, or null when all rules pass. The permanent player id is built by
 * BilliardHutchCloudContract.stablePlayerId from a non-blank registration token and the country
 * code.
 */
package com.talnetor

internal object TournamentOperatorPlayerContract {
    fun validateTournamentId(tournamentId: String): String? = when {
        tournamentId.isBlank() -> "TOURNAMENT IS REQUIRED"
        // A valid id has no surrounding whitespace, control characters or '/': " cup" and "a/b"
        // both fail.
        tournamentId != tournamentId.trim() || tournamentId.any { it.isISOControl() || it == '/' } -> "TOURNAMENT ID IS INVALID"
        else -> null
    }

    fun validate(input: TournamentOperatorPlayerInput): String? {
        // Lengths are measured after trimming, but the control-character check below scans the
        // untrimmed text, so "Ann\n" fails as not one line.
        if (input.displayName.trim().length < 2) return "PLAYER NAME IS REQUIRED"
        if (input.displayName.trim().length > 80) return "PLAYER NAME MUST BE 80 CHARACTERS OR LESS"
        if (input.displayName.any(Char::isISOControl)) return "PLAYER NAME MUST BE ONE LINE"
        if (input.city.trim().length < 2) return "CITY IS REQUIRED"
        if (input.city.trim().length > 80) return "CITY MUST BE 80 CHARACTERS OR LESS"
        if (input.city.any(Char::isISOControl)) return "CITY MUST BE ONE LINE"
        // A region may be empty; only its maximum length is enforced.
        if (input.regionCode.trim().length > 32) return "STATE / REGION MUST BE 32 CHARACTERS OR LESS"
        if (input.regionCode.any(Char::isISOControl)) return "STATE / REGION MUST BE ONE LINE"
        val country = input.countryCode.trim()
        // The country is trimmed and checked without regard to case, so " us " passes and "U1"
        // fails.
        return if (country.length != 2 || country.uppercase().any { it !in 'A'..'Z' }) {
            "USE A 2-LETTER COUNTRY CODE"
        } else {
            null
        }
    }

    fun permanentPlayerId(registrationToken: String, countryCode: String): String {
        // A blank token throws IllegalArgumentException instead of returning a message.
        require(registrationToken.isNotBlank()) { "REGISTRATION TOKEN IS REQUIRED" }
        return BilliardHutchCloudContract.stablePlayerId(
            uid = registrationToken,
            countryCode = countryCode
        )
    }
}
