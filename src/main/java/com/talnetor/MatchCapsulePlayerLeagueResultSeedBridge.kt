/*
 * Turns a finalized league result and the player details into a validated official result seed
 * marked as a league match. IDs are trimmed and uppercased. The result's participants must match
 * the two given players in either order, and each player's score is looked up by ID rather than by
 * position.
 */
package com.talnetor

import java.util.Locale

object MatchCapsulePlayerLeagueResultSeedBridge {

    fun fromFinalizedPlayerLeagueResult(
        leagueId: String,
        result: CloudLeagueResultInput,
        playerOneId: String,
        playerTwoId: String,
        playerOneName: String,
        playerTwoName: String,
        disciplineCode: String,
        tableId: String? = null,
        scheduledAtMillis: Long? = null
    ): MatchCapsuleOfficialResultSeed {
        val canonicalP1 = playerOneId.trim().uppercase(Locale.ROOT)
        val canonicalP2 = playerTwoId.trim().uppercase(Locale.ROOT)

        // Throws IllegalArgumentException when the two ID sets differ; comparing sets lets the
        // result list the players in either order.
        require(
            setOf(
                result.participantOneId.trim().uppercase(Locale.ROOT),
                result.participantTwoId.trim().uppercase(Locale.ROOT)
            ) == setOf(canonicalP1, canonicalP2)
        ) {
            "OFFICIAL PLAYER LEAGUE RESULT PARTICIPANTS DO NOT MATCH MATCH PLAYERS"
        }

        // Participants "b" with 7 and "a" with 4, plus playerOneId "A", give playerOne a score of
        // 4.
        val scoreById = mapOf(
            result.participantOneId.trim().uppercase(Locale.ROOT) to result.scoreOne,
            result.participantTwoId.trim().uppercase(Locale.ROOT) to result.scoreTwo
        )

        // Any remaining rule violation, such as a tie or a winner who contradicts the scores,
        // throws here.
        return MatchCapsuleOfficialResultSeedContract.requireValid(
            MatchCapsuleOfficialResultSeed(
                matchSource = BilliardHutchMatchSource.LEAGUE,
                competitionId = leagueId.trim(),
                matchId = result.matchId.trim(),
                playerOne = MatchCapsuleParticipant(
                    playerId = canonicalP1,
                    displayName = playerOneName.trim(),
                    score = scoreById.getValue(canonicalP1)
                ),
                playerTwo = MatchCapsuleParticipant(
                    playerId = canonicalP2,
                    displayName = playerTwoName.trim(),
                    score = scoreById.getValue(canonicalP2)
                ),
                winnerPlayerId = result.winnerId.trim().uppercase(Locale.ROOT),
                disciplineCode = disciplineCode.trim(),
                tableId = tableId?.trim()?.takeIf { it.isNotEmpty() },
                scheduledAtMillis = scheduledAtMillis
            )
        )
    }
}
