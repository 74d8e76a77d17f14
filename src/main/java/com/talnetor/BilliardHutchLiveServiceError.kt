package com.talnetor

import java.util.Locale

/** Formats a service error, falling back to the HTTP status when no detail is given. */
internal object BilliardHutchLiveServiceError {
    fun message(
        code: String?,
        error: String?,
        statusCode: Int,
        fallbackServiceName: String = "BilliardHutch live service"
    ): String {
        // Locale.ROOT keeps casing independent of the device locale, so codes containing "i" stay
        // stable.
        val normalizedCode = code?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val cleanError = error?.trim().orEmpty()
        // A null error with status 503 gives "BilliardHutch live service returned 503."
        val message = cleanError.ifBlank { "$fallbackServiceName returned $statusCode." }
        // The code suffix is appended only when a non-blank code exists.
        return if (normalizedCode.isBlank()) message else "$message (code: $normalizedCode)"
    }
}
