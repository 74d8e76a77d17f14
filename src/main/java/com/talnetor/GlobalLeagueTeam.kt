package com.talnetor

/** A team in a division, with its home venue, captain and roster. */
data class GlobalLeagueTeam(
    val teamId: String,
    val name: String,
    val organizationId: String,
    val divisionName: String,
    val homeVenue: String,
    val city: String,
    val countryCode: String,
    val captainPlayerId: String,
    val rosterPlayerIds: List<String>,
    val rosterLocked: Boolean
)
