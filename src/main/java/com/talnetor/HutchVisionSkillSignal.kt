/*
 * Carries integer match-history counts and percentages; the two improvement fields default to zero
 * when a caller omits them.
 */
package com.talnetor

data class HutchVisionSkillSignal(
    val historicalMatches: Int,
    val performanceDeviationPercent: Int,
    val unusualMisses: Int,
    val unusualSpeedChanges: Int,
    val unusualSafetyChoices: Int,
    val repeatedLowEffortPatterns: Int,
    val verifiedImprovementMatches: Int = 0,
    val improvementTrendPercent: Int = 0,
)
