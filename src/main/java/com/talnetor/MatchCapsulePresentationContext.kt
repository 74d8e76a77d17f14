/*
 * Holds the per-view inputs for showing a capsule from one player's side; the rating, confidence
 * and reward fields default to null, an empty list or zero.
 */
package com.talnetor

data class MatchCapsulePresentationContext(
    val publicShareToken: String,
    val disciplineCode: String,
    val competitionSource: MatchCapsuleCompetitionSource,
    val perspectivePlayerId: String,
    val bhrBefore: Int? = null,
    val bhrAfter: Int? = null,
    val confidenceBefore: Int? = null,
    val confidenceAfter: Int? = null,
    val real8Performance: Real8PerformanceCredit? = null,
    val achievementsUnlocked: List<PassportAchievement> = emptyList(),
    val highlightCount: Int = 0
)
