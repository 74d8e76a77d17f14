/*
 * Describes one match as a correction target, with its slot entrants, status and scores, plus a
 * slot lookup and a started check.
 */
package com.talnetor

data class CloudTournamentCorrectionTarget(
    val matchId: String,
    val roundLabel: String,
    val status: CloudTournamentMatchStatus,
    val playerOneEntrantId: String,
    val playerTwoEntrantId: String,
    val playerOneScore: Int,
    val playerTwoScore: Int,
) {
    /**
     * True when status is neither WAITING nor READY, or either score is nonzero.
     */
    val started: Boolean
        get() = status !in setOf(CloudTournamentMatchStatus.WAITING, CloudTournamentMatchStatus.READY) ||
            playerOneScore != 0 || playerTwoScore != 0

    fun entrantIn(slot: CloudTournamentMatchSlot): String = when (slot) {
        CloudTournamentMatchSlot.PLAYER_ONE -> playerOneEntrantId
        CloudTournamentMatchSlot.PLAYER_TWO -> playerTwoEntrantId
    }
}
