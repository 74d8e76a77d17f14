/*
 * Plain data holder for a team's name, division, venue and location.
 */
package com.talnetor

data class CloudTeamInput(
    val name: String,
    val divisionName: String,
    val homeVenue: String,
    val city: String,
    val countryCode: String
)
