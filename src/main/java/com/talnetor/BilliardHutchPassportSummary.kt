/*
 * Holds one player's summary: identity, optional profile rating, match and win counts with
 * percentages, discipline ratings and achievements.
 */
package com.talnetor

data class BilliardHutchPassportSummary(
    val playerId: String,
    val displayName: String,
    val profileBhr: Int?,
    val totalMatches: Int,
    val wins: Int,
    val winRatePercent: Int,
    val visionVerifiedMatches: Int,
    val visionVerifiedPercent: Int,
    val ratings: List<BilliardHutchDisciplineRating>,
    val achievements: List<PassportAchievement>
)
