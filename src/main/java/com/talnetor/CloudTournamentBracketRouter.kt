/*
 * Decides the outcome of one bracket match and where its players go next. winningSlot is the base
 * for the rest: it returns a slot only after CloudTournamentScorekeeper.canFinalize accepts the
 * two scores against raceTo. winner, loser, placements and resetMatchIdIfNeeded all build on
 * winningSlot, so a match that is not yet decided gives null or an empty list from each of them.
 */
package com.talnetor

object CloudTournamentBracketRouter {
    fun winningSlot(match: CloudTournamentMatch): CloudTournamentMatchSlot? {
        if (!CloudTournamentScorekeeper.canFinalize(match.playerOneScore, match.playerTwoScore, match.raceTo)) {
            return null
        }
        // With scores 5 and 3 this picks PLAYER_ONE, and with 3 and 5 it picks PLAYER_TWO.
        return if (match.playerOneScore > match.playerTwoScore) {
            CloudTournamentMatchSlot.PLAYER_ONE
        } else {
            CloudTournamentMatchSlot.PLAYER_TWO
        }
    }

    fun winner(match: CloudTournamentMatch): CloudBracketParticipant? {
        return participant(match, winningSlot(match))
    }

    fun loser(match: CloudTournamentMatch): CloudBracketParticipant? {
        // Returns null before a slot is chosen, so a match with no result never names a loser.
        val winnerSlot = winningSlot(match) ?: return null
        val loserSlot = when (winnerSlot) {
            CloudTournamentMatchSlot.PLAYER_ONE -> CloudTournamentMatchSlot.PLAYER_TWO
            CloudTournamentMatchSlot.PLAYER_TWO -> CloudTournamentMatchSlot.PLAYER_ONE
        }
        return participant(match, loserSlot)
    }

    fun placements(match: CloudTournamentMatch): List<CloudBracketPlacement> {
        // Both players must resolve to a named entrant. If either one is missing, no placement is
        // made, even when only one route is set.
        val winner = winner(match) ?: return emptyList()
        val loser = loser(match) ?: return emptyList()
        val output = mutableListOf<CloudBracketPlacement>()

        // A route counts only when it has a non-blank trimmed target id and a target slot. When
        // both routes are present, the winner placement comes first in the list.
        val winnerMatchId = match.winnerToMatchId.orEmpty().trim()
        val winnerSlot = match.winnerToSlot
        if (winnerMatchId.isNotBlank() && winnerSlot != null) {
            output += CloudBracketPlacement(
                targetMatchId = winnerMatchId,
                targetSlot = winnerSlot,
                participant = winner,
                kind = CloudBracketAdvanceKind.WINNER,
            )
        }

        val loserMatchId = match.loserToMatchId.orEmpty().trim()
        val loserSlot = match.loserToSlot
        if (loserMatchId.isNotBlank() && loserSlot != null) {
            output += CloudBracketPlacement(
                targetMatchId = loserMatchId,
                targetSlot = loserSlot,
                participant = loser,
                kind = CloudBracketAdvanceKind.LOSER,
            )
        }

        return output
    }

    /**
     * Returns the trimmed reset match id only when the configured slot equals the real winner. A
     * match with no result has no winning slot, so it can never equal the required non-null slot.
     */
    fun resetMatchIdIfNeeded(match: CloudTournamentMatch): String? {
        val resetMatchId = match.resetToMatchId.orEmpty().trim()
        val requiredWinnerSlot = match.resetIfWinnerSlot
        val actualWinnerSlot = winningSlot(match)
        return if (
            resetMatchId.isNotBlank() &&
            requiredWinnerSlot != null &&
            requiredWinnerSlot == actualWinnerSlot
        ) {
            resetMatchId
        } else {
            null
        }
    }

    private fun participant(
        match: CloudTournamentMatch,
        slot: CloudTournamentMatchSlot?,
    ): CloudBracketParticipant? {
        return when (slot) {
            null -> null
            CloudTournamentMatchSlot.PLAYER_ONE -> {
                val entrantId = match.playerOneEntrantId.orEmpty().trim()
                // A blank entrant id or a blank name gives null. That makes winner or loser null,
                // which stops placements.
                if (entrantId.isBlank() || match.playerOneName.isBlank()) null
                else CloudBracketParticipant(entrantId, match.playerOneName.trim(), slot)
            }
            CloudTournamentMatchSlot.PLAYER_TWO -> {
                val entrantId = match.playerTwoEntrantId.orEmpty().trim()
                if (entrantId.isBlank() || match.playerTwoName.isBlank()) null
                else CloudBracketParticipant(entrantId, match.playerTwoName.trim(), slot)
            }
        }
    }
}
