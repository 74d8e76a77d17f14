/*
 * Holds one tournament match: its two players, scores, race target, table and status, plus
 * optional links routing its winner or loser onward.
 */
package com.talnetor

/**
 * Entrant ids may be null while names may not; every routing field defaults to null.
 */
data class CloudTournamentMatch(
    val matchId: String, val roundLabel: String, val bracketSide: String,
    val playerOneEntrantId: String?, val playerTwoEntrantId: String?,
    val playerOneName: String, val playerTwoName: String,
    val playerOneScore: Int, val playerTwoScore: Int,
    val raceTo: Int, val tableName: String,
    val status: CloudTournamentMatchStatus,
    val winnerToMatchId: String? = null,
    val winnerToSlot: CloudTournamentMatchSlot? = null,
    val loserToMatchId: String? = null,
    val loserToSlot: CloudTournamentMatchSlot? = null,
    val resetToMatchId: String? = null,
    val resetIfWinnerSlot: CloudTournamentMatchSlot? = null
)
