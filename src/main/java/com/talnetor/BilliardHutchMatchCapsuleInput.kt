/*
 * Holds one match capsule's inputs: share token, discipline code, competition source, both names
 * and scores, and verification status; the before/after, performance, achievement and highlight
 * fields default to null, empty or zero.
 */
package com.talnetor

data class BilliardHutchMatchCapsuleInput(
    val publicShareToken: String,
    val disciplineCode: String,
    val competitionSource: MatchCapsuleCompetitionSource,
    val playerDisplayName: String,
    val opponentDisplayName: String,
    val playerScore: Int,
    val opponentScore: Int,
    val verificationStatus: HutchVisionVerificationStatus,
    val bhrBefore: Int? = null,
    val bhrAfter: Int? = null,
    val confidenceBefore: Int? = null,
    val confidenceAfter: Int? = null,
    val real8Performance: Real8PerformanceCredit? = null,
    val achievementsUnlocked: List<PassportAchievement> = emptyList(),
    val highlightCount: Int = 0
)
