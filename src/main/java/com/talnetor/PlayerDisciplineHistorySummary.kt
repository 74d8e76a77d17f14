/*
 * Holds one player's match totals for a single discipline and competition division.
 */
package com.talnetor

data class PlayerDisciplineHistorySummary(
    val playerId: String,
    val disciplineCode: String,
    val competitionDivision: WorldCompetitionDivision,
    val matchesPlayed: Int,
    val wins: Int,
    val losses: Int,
    val verifiedMatches: Int,
    val lastPlayedAtMillis: Long?,
) {
    /**
     * Wins divided by matchesPlayed, so 3 wins in 4 matches gives 0.75; zero matches returns 0.0.
     */
    val winRate: Double
        get() = if (matchesPlayed == 0) 0.0 else wins.toDouble() / matchesPlayed.toDouble()
}
