/*
 * Holds search criteria for listings: location text, discipline and type sets, an optional
 * division, a time window, an optional origin and distance cap, and a result limit.
 */
package com.talnetor

/**
 * Only nowMillis has no default; strings and sets start empty, optional fields start null, and
 * limit starts at 50.
 */
data class FindPlayQuery(
    val countryCode: String = "",
    val regionCode: String = "",
    val city: String = "",
    val disciplines: Set<String> = emptySet(),
    val listingTypes: Set<FindPlayListingType> = emptySet(),
    val competitionDivision: WorldCompetitionDivision? = null,
    val timeWindow: FindPlayTimeWindow = FindPlayTimeWindow.ANY,
    val origin: FindPlayCoordinate? = null,
    val maxDistanceKm: Double? = null,
    val nowMillis: Long,
    val localDayEndMillis: Long? = null,
    val limit: Int = 50
)
