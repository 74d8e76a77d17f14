/*
 * One fixture in a season week; when the engine builds it, venue and tables are the home team's.
 */
package com.talnetor

data class LeagueSeasonMatch(
    val weekNumber: Int,
    val homeTeamId: String,
    val homeTeamName: String,
    val awayTeamId: String,
    val awayTeamName: String,
    val venue: String,
    val tables: String,
    val startTime: String
)
