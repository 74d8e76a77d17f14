/*
 * Decides, from one match's scores and routes, whether the tournament continues, needs a bracket
 * reset match, or is complete with a champion and runner-up. evaluate uses
 * CloudTournamentBracketRouter to get the winning slot and both players. It then checks the
 * match's reset route and whether the match is a terminal final.
 */
package com.talnetor

object CloudTournamentCompletionContract {
    fun evaluate(match: CloudTournamentMatch): CloudTournamentCompletionDecision {
        // If any of these three lookups fails, the result is CONTINUE. An undecided match, or one
        // with an unnamed player, therefore never completes the tournament.
        val winnerSlot = CloudTournamentBracketRouter.winningSlot(match)
            ?: return CloudTournamentCompletionDecision(CloudTournamentCompletionKind.CONTINUE)
        val winner = CloudTournamentBracketRouter.winner(match)
            ?: return CloudTournamentCompletionDecision(CloudTournamentCompletionKind.CONTINUE)
        val runnerUp = CloudTournamentBracketRouter.loser(match)
            ?: return CloudTournamentCompletionDecision(CloudTournamentCompletionKind.CONTINUE)

        val resetMatchId = match.resetToMatchId.orEmpty().trim()
        val resetSlot = match.resetIfWinnerSlot

        // Example: with a reset route to gf-reset on PLAYER_TWO, a PLAYER_TWO win gives
        // RESET_REQUIRED, while a PLAYER_ONE win makes player one champion.
        if (resetMatchId.isNotBlank() && resetSlot != null) {
            return if (winnerSlot == resetSlot) {
                CloudTournamentCompletionDecision(CloudTournamentCompletionKind.RESET_REQUIRED)
            } else {
                complete(winner, runnerUp)
            }
        }

        if (isResetFinal(match) || isSingleEliminationFinal(match)) {
            return complete(winner, runnerUp)
        }

        return CloudTournamentCompletionDecision(CloudTournamentCompletionKind.CONTINUE)
    }

    /**
     * Returns true for a non-blank reset target, even when resetIfWinnerSlot is not set. It also
     * returns true for either kind of terminal final.
     */
    fun requiresAuthoritativeFinalization(match: CloudTournamentMatch): Boolean {
        return match.resetToMatchId.orEmpty().isNotBlank() ||
            isResetFinal(match) ||
            isSingleEliminationFinal(match)
    }

    /**
     * The match counts as a final only when its side is RESET, ignoring case and surrounding
     * spaces, and it has no winner, loser or reset route left.
     */
    private fun isResetFinal(match: CloudTournamentMatch): Boolean {
        val side = match.bracketSide.trim()
        return side.equals("RESET", ignoreCase = true) &&
            match.winnerToMatchId.orEmpty().isBlank() &&
            match.loserToMatchId.orEmpty().isBlank() &&
            match.resetToMatchId.orEmpty().isBlank()
    }

    /**
     * Applies the same test as isResetFinal, but for the side SINGLE_FINAL.
     */
    private fun isSingleEliminationFinal(match: CloudTournamentMatch): Boolean {
        val side = match.bracketSide.trim()
        return side.equals("SINGLE_FINAL", ignoreCase = true) &&
            match.winnerToMatchId.orEmpty().isBlank() &&
            match.loserToMatchId.orEmpty().isBlank() &&
            match.resetToMatchId.orEmpty().isBlank()
    }

    private fun complete(
        champion: CloudBracketParticipant,
        runnerUp: CloudBracketParticipant,
    ): CloudTournamentCompletionDecision {
        return CloudTournamentCompletionDecision(
            kind = CloudTournamentCompletionKind.COMPLETE,
            championEntrantId = champion.entrantId,
            championDisplayName = champion.displayName,
            runnerUpEntrantId = runnerUp.entrantId,
            runnerUpDisplayName = runnerUp.displayName,
        )
    }
}
