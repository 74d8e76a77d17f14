/*
 * Holds one listing as an immutable value: its type, title and location, optional room, event or
 * match ids, an optional coordinate and time span, and two status flags.
 */
package com.talnetor

/**
 * Unset ids, coordinate and times stay null, and both flags start false.
 */
data class FindPlayListing(
    val listingId: String,
    val listingType: FindPlayListingType,
    val title: String,
    val roomId: String? = null,
    val eventId: String? = null,
    val matchId: String? = null,
    val disciplineCode: String? = null,
    val competitionDivision: WorldCompetitionDivision = WorldCompetitionDivision.OPEN,
    val countryCode: String,
    val regionCode: String,
    val city: String,
    val venueName: String,
    val coordinate: FindPlayCoordinate? = null,
    val startsAtMillis: Long? = null,
    val endsAtMillis: Long? = null,
    val registrationOpen: Boolean = false,
    val liveNow: Boolean = false
)
