/*
 * Builds an official result seed for a league capsule from one finalized child match of a team
 * league. The child result is checked against its contract first, and a failure throws
 * IllegalArgumentException. Both player ids are then uppercased and must carry the BHL- prefix.
 * The winner is taken from the scores, and the assembled seed passes through the seed contract's
 * requireValid before it is returned.
 */
package com.talnetor

object MatchCapsuleTeamLeagueChildResultSeedBridge {
    fun fromFinalizedTeamChildResult(
        leagueId: String,
        result: CloudLeagueTeamChildResultInput,
        playerOneId: String,
        playerTwoId: String,
        playerOneName: String,
        playerTwoName: String,
        disciplineCode: String,
        tableId: String? = null,
        scheduledAtMillis: Long? = null
    ): MatchCapsuleOfficialResultSeed {
        CloudLeagueTeamChildResultContract.validate(result)?.let { message ->
            throw IllegalArgumentException(message)
        }

        val canonicalP1 = playerOneId.trim().uppercase()
        val canonicalP2 = playerTwoId.trim().uppercase()
        // Because the ids are uppercased before the check, " bhl-12" passes as "BHL-12"; any other
        // id makes require throw IllegalArgumentException.
        require(canonicalP1.startsWith("BHL-") && canonicalP2.startsWith("BHL-")) {
            "TEAM CHILD MATCH CAPSULE REQUIRES PERMANENT BHL PLAYER IDS"
        }

        // Equal scores select player two: 3–3 gives canonicalP2, while 5–3 gives canonicalP1.
        val winnerPlayerId = if (result.scoreOne > result.scoreTwo) canonicalP1 else canonicalP2

        // The seed is returned only after requireValid accepts it, and a tableId that is blank
        // after trimming is stored as null.
        return MatchCapsuleOfficialResultSeedContract.requireValid(
            MatchCapsuleOfficialResultSeed(
                matchSource = BilliardHutchMatchSource.LEAGUE,
                competitionId = leagueId.trim(),
                matchId = result.matchId.trim(),
                playerOne = MatchCapsuleParticipant(
                    playerId = canonicalP1,
                    displayName = playerOneName.trim(),
                    score = result.scoreOne
                ),
                playerTwo = MatchCapsuleParticipant(
                    playerId = canonicalP2,
                    displayName = playerTwoName.trim(),
                    score = result.scoreTwo
                ),
                winnerPlayerId = winnerPlayerId,
                disciplineCode = disciplineCode.trim(),
                tableId = tableId?.trim()?.takeIf { it.isNotEmpty() },
                scheduledAtMillis = scheduledAtMillis
            )
        )
    }
}
