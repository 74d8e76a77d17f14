/*
 * Holds stateless scoring rules for a race-to-N match. Callers bound new scores with increment or
 * decrement and use nextStatusForScoreChange to pick the resulting status. They check canFinalize
 * before completing a match, then build the CloudTournamentMatchInput with toInput.
 */
package com.talnetor

import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object CloudTournamentScorekeeper {
    fun increment(score: Int, raceTo: Int): Int {
        // A raceTo below 1 gives no cap, so the score is left as it is, except that a negative
        // value is lifted to 0.
        if (raceTo < 1) return score.coerceAtLeast(0)
        // A score never passes raceTo: with raceTo 5, a score of 4 becomes 5 and a score of 5
        // stays 5.
        return (score + 1).coerceIn(0, raceTo)
    }

    fun decrement(score: Int): Int = (score - 1).coerceAtLeast(0)

    /**
     * A match is final only when it is not tied and the winner has exactly raceTo. Racing to 5,
     * 5–3 passes, 5–5 fails as a tie, and 6–2 fails because 6 is not 5.
     */
    fun canFinalize(playerOneScore: Int, playerTwoScore: Int, raceTo: Int): Boolean {
        if (raceTo < 1) return false
        if (playerOneScore == playerTwoScore) return false
        val winnerScore = max(playerOneScore, playerTwoScore)
        val loserScore = min(playerOneScore, playerTwoScore)
        return winnerScore == raceTo && loserScore in 0 until raceTo
    }

    /**
     * Any score change on an unfinished match makes it LIVE, while a COMPLETE match keeps its
     * status.
     */
    fun nextStatusForScoreChange(current: CloudTournamentMatchStatus): CloudTournamentMatchStatus = when (current) {
        CloudTournamentMatchStatus.WAITING -> CloudTournamentMatchStatus.LIVE
        CloudTournamentMatchStatus.READY -> CloudTournamentMatchStatus.LIVE
        CloudTournamentMatchStatus.PAUSED -> CloudTournamentMatchStatus.LIVE
        CloudTournamentMatchStatus.LIVE -> CloudTournamentMatchStatus.LIVE
        CloudTournamentMatchStatus.COMPLETE -> CloudTournamentMatchStatus.COMPLETE
    }

    /**
     * The three expected fields always come from the match as passed in, never from the override
     * arguments, so they hold the values from before this change.
     */
    fun toInput(
        match: CloudTournamentMatch,
        playerOneScore: Int = match.playerOneScore,
        playerTwoScore: Int = match.playerTwoScore,
        status: CloudTournamentMatchStatus = match.status,
    ): CloudTournamentMatchInput = CloudTournamentMatchInput(
        matchId = match.matchId,
        roundLabel = match.roundLabel,
        bracketSide = match.bracketSide,
        playerOneEntrantId = match.playerOneEntrantId,
        playerTwoEntrantId = match.playerTwoEntrantId,
        playerOneName = match.playerOneName,
        playerTwoName = match.playerTwoName,
        playerOneScore = playerOneScore,
        playerTwoScore = playerTwoScore,
        raceTo = match.raceTo,
        tableName = match.tableName,
        status = status,
        winnerToMatchId = match.winnerToMatchId,
        winnerToSlot = match.winnerToSlot,
        loserToMatchId = match.loserToMatchId,
        loserToSlot = match.loserToSlot,
        resetToMatchId = match.resetToMatchId,
        resetIfWinnerSlot = match.resetIfWinnerSlot,
        expectedPlayerOneScore = match.playerOneScore,
        expectedPlayerTwoScore = match.playerTwoScore,
        expectedStatus = match.status,
    )
}
