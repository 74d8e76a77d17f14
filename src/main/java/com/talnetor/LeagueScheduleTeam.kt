package com.talnetor

/**
 * One team taking part in a season schedule. Matches refer to teams by ID,
 * which is kept separate from the display name.
 */
data class LeagueScheduleTeam(
    val id: String,
    val name: String,
    val homeVenue: String,
    val homeTables: String
)
