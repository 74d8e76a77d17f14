/*
 * Turns profile form text into a cloud profile input and back. splitName breaks a stored display
 * name into first and last fields for editing. buildInput normalizes the edited fields, rejects
 * empty names, then applies the cloud contract's own validation and wraps the outcome in Result.
 * hasChanges compares a session with a built input under the same normalization, so it expects an
 * input that came from buildInput.
 */
package com.talnetor

import java.util.Locale

object PlayerProfileEditContract {

    data class NameParts(
        val first: String,
        val last: String
    )

    fun splitName(displayName: String?): NameParts {
        val clean = displayName.orEmpty().collapseSpaces()
        /**
         * Example: "  Ana  Maria Lopez " collapses to "Ana Maria Lopez", giving first "Ana" and
         * last "Maria Lopez"; a single word leaves last as "", and null gives two empty parts.
         */
        val first = clean.substringBefore(" ").trim()
        val last = clean.substringAfter(" ", "").trim()
        return NameParts(first = first, last = last)
    }

    fun buildInput(
        firstName: String,
        lastName: String,
        city: String,
        regionCode: String,
        countryCode: String
    ): Result {
        val first = firstName.collapseSpaces()
        val last = lastName.collapseSpaces()

        // Emptiness is checked after collapsing, so a name made only of spaces fails here; the
        // first name is checked before the last.
        if (first.isEmpty()) {
            return Result.Invalid("FIRST NAME IS REQUIRED")
        }

        if (last.isEmpty()) {
            return Result.Invalid("LAST NAME IS REQUIRED")
        }

        val input = CloudPlayerProfileInput(
            displayName = "$first $last",
            city = city.collapseSpaces(),
            regionCode = regionCode.trim().uppercase(Locale.ROOT),
            countryCode = countryCode.trim().uppercase(Locale.ROOT)
        )
        val invalidMessage = BilliardHutchCloudContract.validateProfile(input)
        return if (invalidMessage != null) {
            Result.Invalid(invalidMessage)
        } else {
            Result.Valid(input)
        }
    }

    fun hasChanges(session: CloudAccountSession, input: CloudPlayerProfileInput): Boolean {
        return (session.displayName.orEmpty().collapseSpaces() != input.displayName ||
            session.city.orEmpty().collapseSpaces() != input.city ||
            session.regionCode.orEmpty().trim().uppercase(Locale.ROOT) != input.regionCode ||
            session.countryCode.orEmpty().trim().uppercase(Locale.ROOT) != input.countryCode)
    }

    fun emailStatusLabel(session: CloudAccountSession): String {
        return if (session.emailVerified) {
            "EMAIL CONFIRMED"
        } else {
            "EMAIL NOT CONFIRMED YET"
        }
    }

    /**
     * Trims both ends and turns every run of whitespace, tabs and newlines included, into one
     * space.
     */
    private fun String.collapseSpaces(): String = trim().replace(Regex("\\s+"), " ")

    sealed interface Result {
        data class Valid(val input: CloudPlayerProfileInput) : Result
        data class Invalid(val message: String) : Result
    }
}
