/*
 * Looks up a match's result seed, returning a nullable seed and nullable text through onComplete.
 */
package com.talnetor

fun interface FinalizedTournamentSeedResolver {
    fun resolve(
        tournamentId: String,
        matchId: String,
        onComplete: (MatchCapsuleOfficialResultSeed?, String?) -> Unit
    )
}
