/*
 * Validates player, team and sign-in input, and builds deterministic IDs for cloud records. Each
 * validator returns an uppercase message for the first rule that fails, or null when all pass.
 * Player IDs come from the uid and a normalized country code, and team IDs come from a CRC32 of
 * the owner uid and normalized name, so the same inputs always give the same ID.
 */
package com.talnetor

import java.util.Locale
import java.util.zip.CRC32

object BilliardHutchCloudContract {
    const val DIRECTORY_PAGE_SIZE = 25L

    fun validateEmail(email: String): String? {
        val value = email.trim()
        return when {
            value.isBlank() -> "EMAIL IS REQUIRED"
            '@' !in value || '.' !in value.substringAfter('@') -> "ENTER A VALID EMAIL"
            else -> null
        }
    }

    /**
     * The password is not trimmed, so spaces count toward the 8 characters, and "short" reports
     * length before the missing digit.
     */
    fun validatePassword(password: String): String? = when {
        password.isBlank() -> "PASSWORD IS REQUIRED"
        password.length < 8 -> "PASSWORD MUST BE AT LEAST 8 CHARACTERS"
        password.none(Char::isLetter) -> "PASSWORD NEEDS A LETTER"
        password.none(Char::isDigit) -> "PASSWORD NEEDS A NUMBER"
        else -> null
    }

    fun validateProfile(input: CloudPlayerProfileInput): String? = when {
        input.displayName.trim().length < 2 -> "PLAYER NAME IS REQUIRED"
        input.city.trim().length < 2 -> "CITY IS REQUIRED"
        // Only the trimmed length is checked, not whether both characters are letters.
        input.countryCode.trim().length != 2 -> "USE A 2-LETTER COUNTRY CODE"
        else -> null
    }

    fun validateTeam(input: CloudTeamInput): String? = when {
        input.name.trim().length < 2 -> "TEAM NAME IS REQUIRED"
        input.divisionName.trim().length < 2 -> "DIVISION IS REQUIRED"
        input.homeVenue.trim().length < 2 -> "HOME VENUE IS REQUIRED"
        input.city.trim().length < 2 -> "CITY IS REQUIRED"
        input.countryCode.trim().length != 2 -> "USE A 2-LETTER COUNTRY CODE"
        else -> null
    }

    fun normalizeSearch(value: String): String = value.trim().lowercase(Locale.US)

    fun stablePlayerId(uid: String, countryCode: String): String {
        val country = normalizedCountry(countryCode)
        // Keeps letters and digits, uppercases them, then pads with '0' or cuts to exactly 12, so
        // uid "ab-c" with "us" gives "BHL-US-ABC000000000".
        val stableSegment = uid.filter(Char::isLetterOrDigit)
            .uppercase(Locale.US)
            .padEnd(12, '0')
            .take(12)
        return "BHL-$country-$stableSegment"
    }

    /**
     * A non-blank existing ID is kept as is, so later uid or country changes never alter it.
     */
    fun permanentPlayerId(existingPlayerId: String?, uid: String, countryCode: String): String =
        existingPlayerId?.takeIf(String::isNotBlank) ?: stablePlayerId(uid, countryCode)

    fun stableTeamId(ownerUid: String, countryCode: String, teamName: String): String {
        // Hashing the normalized name makes case and outer spaces irrelevant, and the 32-bit value
        // is shown as 8 uppercase hex digits with leading zeros.
        val checksum = CRC32().apply {
            update("$ownerUid|${normalizeSearch(teamName)}".toByteArray())
        }.value.toString(16).uppercase(Locale.US).padStart(8, '0')
        return "BHT-${normalizedCountry(countryCode)}-$checksum"
    }

    /**
     * "usa" becomes "US" and "u" becomes "UX", because only letters are kept before padding and
     * cutting to two.
     */
    fun normalizedCountry(countryCode: String): String = countryCode
        .trim()
        .uppercase(Locale.US)
        .filter(Char::isLetter)
        .padEnd(2, 'X')
        .take(2)
}
