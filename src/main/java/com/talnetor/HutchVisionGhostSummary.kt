/*
 * Rack totals and rating; isOfficialRating sits outside the constructor, so equality ignores it.
 */
package com.talnetor

data class HutchVisionGhostSummary(
    val racksPlayed: Int,
    val racksWon: Int,
    val racksLost: Int,
    val totalBallsCleared: Int,
    val breakAndRuns: Int,
    val practiceRating: Int
) { val isOfficialRating: Boolean = false }
