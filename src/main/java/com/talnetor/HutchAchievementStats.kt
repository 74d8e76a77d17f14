/*
 * Aggregate counts that the achievement engine reads; each Int must be zero or more, and the
 * violation count defaults to zero.
 */
package com.talnetor

data class HutchAchievementStats(
    val verifiedMatchCount: Int,
    val currentVerifiedStreamStreak: Int,
    val breakAndRunCount: Int,
    val successfulSafetyCount: Int,
    val hillHillWinCount: Int,
    val realEightBallLegalFinishCount: Int,
    val disciplinesWithVerifiedMatch: Set<HutchRatingDiscipline>,
    /** Count of upheld integrity violations. */
    val upheldIntegrityViolationCount: Int = 0
)
