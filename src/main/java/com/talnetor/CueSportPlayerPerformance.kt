/*
 * Holds one player's ranking points and match record for a discipline and country, and derives a
 * win rate from them.
 */
package com.talnetor

data class CueSportPlayerPerformance(
    val playerId: String,
    val disciplineCode: String,
    val countryCode: String,
    val rankingPoints: Int,
    val matchesPlayed: Int,
    val wins: Int,
    val losses: Int,
    val verified: Boolean,
    val updatedAt: Long,
    val competitionDivision: WorldCompetitionDivision = WorldCompetitionDivision.OPEN
) {
    /**
     * Zero or negative matchesPlayed gives 0.0 instead of dividing; for example, 3 wins in 4
     * matches gives 0.75.
     */
    val winRate: Double get() = if (matchesPlayed <= 0) 0.0 else wins.toDouble() / matchesPlayed
}
