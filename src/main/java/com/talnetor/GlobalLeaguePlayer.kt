/*
 * Holds one league player's profile and verification flags, and builds a display location from
 * whichever of city, region and country are filled in.
 */
package com.talnetor

/**
 * One player record, with identity verification, eligibility and the
 * rating/match-history verification flags.
 */
data class GlobalLeaguePlayer(
    val playerId: String,
    val displayName: String,
    val city: String,
    val regionCode: String,
    val countryCode: String,
    val rating: Int,
    val identityVerification: IdentityVerification,
    val eligibility: PlayerEligibility,
    val ratingVerified: Boolean,
    val matchHistoryVerified: Boolean,
    val roles: Set<GlobalPlayerRole> = setOf(GlobalPlayerRole.PLAYER)
) {
    /**
     * Blank parts are skipped, so city "Lyon", a blank region and country "FR" give "Lyon • FR",
     * with no doubled separator.
     */
    val locationLabel: String
        get() = listOf(city, regionCode, countryCode)
            .filter { it.isNotBlank() }
            .joinToString(" • ")
}
