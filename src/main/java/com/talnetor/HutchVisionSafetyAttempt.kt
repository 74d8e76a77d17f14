/*
 * Records one safety attempt; only attemptNumber, successfulSafety and pathState must be given,
 * while separation and vision confidence default to null rather than zero.
 */
package com.talnetor

data class HutchVisionSafetyAttempt(
    val attemptNumber: Int,
    val successfulSafety: Boolean,
    val pathState: HutchVisionSafetyPathState,
    val separationInches: Float? = null,
    val railsUsed: Int = 0,
    val visionConfidencePercent: Int? = null,
    val manuallyConfirmed: Boolean = false
)
