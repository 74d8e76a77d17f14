/*
 * Derives a finishing place from a completed losers-bracket match.
 */
package com.talnetor

internal object CloudTournamentMoneyPlacementContract {

    fun placementForCompletedMatch(
        match: CloudTournamentMatch,
        targetRoundLabels: Collection<String>,
    ): Int? {
        if (!match.bracketSide.equals("LOSERS", ignoreCase = true)) {
            return null
        }
        if (match.roundLabel.equals("LOSERS FINAL", ignoreCase = true)) {
            return 3
        }
        // A losers match whose targets include the losers final gives 4. Any other losers match
        // gives null.
        val feedsLosersFinal = targetRoundLabels.any { roundLabel ->
            roundLabel.equals("LOSERS FINAL", ignoreCase = true)
        }
        return 4.takeIf { feedsLosersFinal }
    }
}
