/*
 * Checks a match result seed against an ordered list of rules and returns the first broken rule as
 * an uppercase message, or null when all of them pass. Player and winner IDs are compared after
 * trimming and uppercasing, so case and surrounding spaces do not matter. requireValid runs the
 * same check but throws instead of returning the message.
 */
package com.talnetor

import java.util.Locale

object MatchCapsuleOfficialResultSeedContract {
    fun validate(seed: MatchCapsuleOfficialResultSeed): String? {
        val p1 = seed.playerOne.playerId.trim().uppercase(Locale.ROOT)
        val p2 = seed.playerTwo.playerId.trim().uppercase(Locale.ROOT)
        val winner = seed.winnerPlayerId.trim().uppercase(Locale.ROOT)

        // Only the first failing branch is reported: a 3–3 tie with a winner who is not a
        // participant yields the tie message.
        return when {
            seed.competitionId.isBlank() -> "OFFICIAL RESULT SEED REQUIRES COMPETITION ID"
            seed.matchId.isBlank() -> "OFFICIAL RESULT SEED REQUIRES MATCH ID"
            p1.isBlank() || p2.isBlank() -> "OFFICIAL RESULT SEED REQUIRES TWO PLAYER IDS"
            p1 == p2 -> "OFFICIAL RESULT SEED PLAYERS MUST BE DIFFERENT"
            // Names shorter than two characters after trimming, such as "A", fail.
            seed.playerOne.displayName.trim().length < 2 || seed.playerTwo.displayName.trim().length < 2 ->
                "OFFICIAL RESULT SEED REQUIRES PLAYER NAMES"
            seed.playerOne.score < 0 || seed.playerTwo.score < 0 ->
                "OFFICIAL RESULT SEED SCORES CANNOT BE NEGATIVE"
            seed.playerOne.score == seed.playerTwo.score ->
                "OFFICIAL RESULT SEED FINAL SCORE CANNOT BE TIED"
            winner !in setOf(p1, p2) ->
                "OFFICIAL RESULT SEED WINNER MUST BE A PARTICIPANT"
            winner == p1 && seed.playerOne.score <= seed.playerTwo.score ->
                "OFFICIAL RESULT SEED WINNER DOES NOT MATCH SCORE"
            // With scores 5 and 3 and the winner set to p2, the check above passes and this branch
            // reports the mismatch.
            winner == p2 && seed.playerTwo.score <= seed.playerOne.score ->
                "OFFICIAL RESULT SEED WINNER DOES NOT MATCH SCORE"
            CloudLeagueContract.canonicalDisciplineCode(seed.disciplineCode) == null ->
                "OFFICIAL RESULT SEED DISCIPLINE IS INVALID"
            seed.scheduledAtMillis != null && seed.scheduledAtMillis < 0L ->
                "OFFICIAL RESULT SEED SCHEDULE TIME IS INVALID"
            else -> null
        }
    }

    fun requireValid(seed: MatchCapsuleOfficialResultSeed): MatchCapsuleOfficialResultSeed {
        val error = validate(seed)
        // require throws IllegalArgumentException carrying the validation message.
        require(error == null) { error ?: "OFFICIAL RESULT SEED IS INVALID" }
        return seed
    }
}
