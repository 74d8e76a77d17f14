/*
 * Carries the details of one live session request as an immutable value whose fields all have
 * defaults.
 */
package com.talnetor

/**
 * countryCode calls defaultLiveCountryCode() anew for each construction that omits it.
 */
data class BilliardHutchLiveSessionRequest(
    val kind: String = "match",
    val playerOne: String = "",
    val playerTwo: String = "",
    val game: String = "",
    val race: String = "",
    val location: String = "",
    val table: String = "",
    val countryCode: String = defaultLiveCountryCode(),
    val source: String = "",
    val sourceId: String = "",
    val matchId: String = "",
    val purpose: String = "billiards_match",
    val policyVersion: String = "live-billiards-only-v1"
)
