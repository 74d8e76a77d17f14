/*
 * Holds the raw statistics of one rack of play, tagged with the discipline it was played under, as
 * an immutable value with no logic of its own.
 */
package com.talnetor

/**
 * Every count is a plain Int with no checks, so any value, including negatives or made counts
 * above attempts, is accepted as given.
 */
data class HutchRackPerformanceSample(
    val discipline: HutchRatingDiscipline,
    val ballsLegallyPocketed: Int,
    val shotAttempts: Int,
    val shotsMade: Int,
    val longestRun: Int,
    val safetiesAttempted: Int,
    val safetiesSuccessful: Int,
    val ballInHandOpportunities: Int,
    val ballInHandConversions: Int,
    val difficultShotsAttempted: Int,
    val difficultShotsMade: Int,
    val breakAndRun: Boolean,
    val legalGameBallFinish: Boolean,
    val wonGame: Boolean,
    val opponentBallsRemaining: Int,
    val verifiedVideo: Boolean
)
