package com.talnetor

/**
 * A public-safe match highlight card.
 */
data class BilliardHutchMatchCapsule(
    val publicShareToken: String,
    val disciplineCode: String,
    val competitionSource: MatchCapsuleCompetitionSource,
    val headline: String,
    val finalScore: String,
    val won: Boolean,
    val verificationLabel: String,
    val bhrDelta: Int?,
    val confidenceDelta: Int?,
    val real8FinishLabel: String?,
    val achievementsUnlocked: List<PassportAchievement>,
    val highlightCount: Int,
)
