/*
 * Describes a ranking lookup; only discipline is required, and the defaults give the open world
 * ranking.
 */
package com.talnetor

data class WorldRankingQuery(
    val discipline: String,
    val scope: WorldRankingScope = WorldRankingScope.WORLD,
    val countryCode: String = "",
    val competitionDivision: WorldCompetitionDivision = WorldCompetitionDivision.OPEN
)
