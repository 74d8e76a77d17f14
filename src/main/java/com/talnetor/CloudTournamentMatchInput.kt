/*
 * Holds one tournament match's players, scores, race target, table and status, plus optional links
 * naming the match and slot the winner, loser or a reset goes to, and optional expected scores and
 * status.
 */
package com.talnetor

data class CloudTournamentMatchInput(
    val matchId: String,
    val roundLabel: String,
    val bracketSide: String,
    val playerOneEntrantId: String? = null,
    val playerTwoEntrantId: String? = null,
    val playerOneName: String,
    val playerTwoName: String,
    val playerOneScore: Int,
    val playerTwoScore: Int,
    val raceTo: Int,
    val tableName: String,
    val status: CloudTournamentMatchStatus,
    val winnerToMatchId: String? = null,
    val winnerToSlot: CloudTournamentMatchSlot? = null,
    val loserToMatchId: String? = null,
    val loserToSlot: CloudTournamentMatchSlot? = null,
    val resetToMatchId: String? = null,
    val resetIfWinnerSlot: CloudTournamentMatchSlot? = null,
    val expectedPlayerOneScore: Int? = null,
    val expectedPlayerTwoScore: Int? = null,
    val expectedStatus: CloudTournamentMatchStatus? = null
) {
    /**
     * True when any one expected field is set. For example, expectedStatus alone with both
     * expected scores null yields true, while all three null, the default, yields false.
     */
    val hasWriteExpectation: Boolean
        get() = expectedPlayerOneScore != null ||
            expectedPlayerTwoScore != null ||
            expectedStatus != null
}
