/*
 * Carries one fixture's home and away scores and derives the winner from them.
 */
package com.talnetor

data class CloudLeagueTeamNightResultInput(
    val fixtureId: String,
    val seasonId: String,
    val divisionId: String,
    val homeTeamId: String,
    val homeTeamName: String,
    val awayTeamId: String,
    val awayTeamName: String,
    val homeScore: Int,
    val awayScore: Int
) {
    /**
     * Equal scores, for example 4 to 4, yield awayTeamId.
     */
    val winnerTeamId: String
        get() = if (homeScore > awayScore) homeTeamId else awayTeamId
}
