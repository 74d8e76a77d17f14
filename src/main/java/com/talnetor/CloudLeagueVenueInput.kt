/*
 * Carries a venue's location codes and table count as supplied input.
 */
package com.talnetor

data class CloudLeagueVenueInput(
    val venueId: String,
    val displayName: String,
    val city: String,
    val regionCode: String,
    val countryCode: String,
    val tableCount: Int
)
