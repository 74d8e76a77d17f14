/*
 * Turns a completed cloud tournament match and its entrant list into a checked official result
 * seed for a match capsule. The public function checks match status and score, looks up both
 * entrant IDs case-insensitively in the list, and turns each entrant into a permanent player ID
 * through the private helper. It then picks the winner by higher score and passes the built seed
 * to MatchCapsuleOfficialResultSeedContract.requireValid. Each check written here throws
 * IllegalArgumentException on failure.
 */
package com.talnetor

import java.util.Locale
import kotlin.math.max

object MatchCapsuleTournamentResultSeedBridge {

    fun fromFinalizedTournamentMatch(
        tournament: CloudTournamentSummary,
        match: CloudTournamentMatch,
        entrants: List<CloudTournamentEntrant>,
        tableId: String? = null,
        scheduledAtMillis: Long? = null
    ): MatchCapsuleOfficialResultSeed {
        require(tournament.tournamentId.trim().isNotEmpty()) {
            "TOURNAMENT MATCH CAPSULE REQUIRES TOURNAMENT ID"
        }
        require(match.status == CloudTournamentMatchStatus.COMPLETE) {
            "TOURNAMENT MATCH MUST BE COMPLETE BEFORE MATCH CAPSULE SEED"
        }
        // Unequal scores guarantee a single winner, so the winner choice below needs no tie
        // branch; a 7-7 result fails here.
        require(match.raceTo > 0 && match.playerOneScore != match.playerTwoScore) {
            "TOURNAMENT MATCH CAPSULE REQUIRES A FINAL RACE WINNER"
        }
        // With race to 7, a 7-4 result passes, while 6-4 or 8-5 fail because the higher score must
        // equal raceTo exactly.
        require(max(match.playerOneScore, match.playerTwoScore) == match.raceTo) {
            "TOURNAMENT MATCH CAPSULE SCORE MUST REACH THE RACE"
        }
        val entrantOneId = match.playerOneEntrantId?.trim().orEmpty()
        val entrantTwoId = match.playerTwoEntrantId?.trim().orEmpty()
        require(entrantOneId.isNotEmpty() && entrantTwoId.isNotEmpty()) {
            "TOURNAMENT MATCH CAPSULE REQUIRES TWO ENTRANT IDS"
        }
        require(!entrantOneId.equals(entrantTwoId, ignoreCase = true)) {
            "TOURNAMENT MATCH CAPSULE ENTRANTS MUST BE DIFFERENT"
        }

        // Keys are trimmed and uppercased with Locale.ROOT, so a match ID "e1" finds entrant " E1
        // "; if two entrants share a normalized ID, the last one wins.
        val entrantsById = entrants.associateBy {
            it.entrantId.trim().uppercase(Locale.ROOT)
        }
        val playerOneEntrant = entrantsById[entrantOneId.uppercase(Locale.ROOT)]
            ?: throw IllegalArgumentException(
                "TOURNAMENT PLAYER ONE ENTRANT WAS NOT FOUND"
            )
        val playerTwoEntrant = entrantsById[entrantTwoId.uppercase(Locale.ROOT)]
            ?: throw IllegalArgumentException(
                "TOURNAMENT PLAYER TWO ENTRANT WAS NOT FOUND"
            )

        val playerOneId = requirePermanentPlayerEntrant(playerOneEntrant)
        val playerTwoId = requirePermanentPlayerEntrant(playerTwoEntrant)
        // Two different entrants can still carry the same player ID, so the check is repeated
        // after conversion.
        require(playerOneId != playerTwoId) {
            "TOURNAMENT MATCH CAPSULE PLAYERS MUST BE DIFFERENT"
        }
        val winnerId = if (match.playerOneScore > match.playerTwoScore) {
            playerOneId
        } else {
            playerTwoId
        }

        // A blank or null tableId becomes null; the other text fields are trimmed before the
        // contract checks the seed.
        return MatchCapsuleOfficialResultSeedContract.requireValid(
            MatchCapsuleOfficialResultSeed(
                matchSource = BilliardHutchMatchSource.TOURNAMENT,
                competitionId = tournament.tournamentId.trim(),
                matchId = match.matchId.trim(),
                playerOne = MatchCapsuleParticipant(
                    playerId = playerOneId,
                    displayName = playerOneEntrant.displayName.trim(),
                    score = match.playerOneScore
                ),
                playerTwo = MatchCapsuleParticipant(
                    playerId = playerTwoId,
                    displayName = playerTwoEntrant.displayName.trim(),
                    score = match.playerTwoScore
                ),
                winnerPlayerId = winnerId,
                disciplineCode = tournament.disciplineCode.trim(),
                tableId = tableId?.trim()?.takeIf(String::isNotEmpty),
                scheduledAtMillis = scheduledAtMillis
            )
        )
    }

    private fun requirePermanentPlayerEntrant(
        entrant: CloudTournamentEntrant
    ): String {
        // Any entrant with a non-blank teamId is rejected, so only individual player entrants get
        // through.
        require(entrant.teamId.isNullOrBlank()) {
            "TEAM TOURNAMENT ENTRANTS CANNOT ENTER PLAYER MATCH CAPSULE HISTORY"
        }
        // A null playerId becomes an empty string and then fails the prefix check; " bhl-12 "
        // becomes "BHL-12" and passes.
        val playerId = entrant.playerId
            ?.trim()
            ?.uppercase(Locale.ROOT)
            .orEmpty()
        require(playerId.startsWith("BHL-")) {
            "TOURNAMENT MATCH CAPSULE REQUIRES PERMANENT BHL PLAYER IDS"
        }
        return playerId
    }
}
