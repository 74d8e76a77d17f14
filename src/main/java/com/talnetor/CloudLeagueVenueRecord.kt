/*
 * Stores the same venue fields as the input, plus cameraProfileTableIds, empty by default.
 */
package com.talnetor

data class CloudLeagueVenueRecord(
    val venueId: String,
    val displayName: String,
    val city: String,
    val regionCode: String,
    val countryCode: String,
    val tableCount: Int,
    val cameraProfileTableIds: Set<String> = emptySet()
)
