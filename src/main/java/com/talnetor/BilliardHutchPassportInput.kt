/*
 * Carries a player's ID, display name, discipline ratings and raw career counters. The class
 * enforces nothing itself; BilliardHutchPassportContract.validate checks that they are consistent.
 */
package com.talnetor

data class BilliardHutchPassportInput(
    val playerId: String,
    val displayName: String,
    val ratings: List<BilliardHutchDisciplineRating>,
    val totalMatches: Int,
    val wins: Int,
    val visionVerifiedMatches: Int,
    val breakAndRuns: Int,
    val currentWinStreak: Int,
    val tournamentTitles: Int,
    val streamedMatches: Int,
    val verifiedStreamStreak: Int,
    val certifiedVenuesPlayed: Int,
    val giantKillerWins: Int,
    val real8EarnedRunouts: Int,
)
