/*
 * Holds the inputs to vision verification: scheduled and streamed durations, camera coverage,
 * calibration and identity flags, and event and interruption counts.
 */
package com.talnetor

data class HutchVisionVerificationInput(
    val scheduledDurationMs: Long,
    val streamedDurationMs: Long,
    val cameraCoveragePercent: Int,
    val calibrationValid: Boolean,
    val identityComplete: Boolean,
    val visionEventCount: Int,
    val unexplainedInterruptions: Int,
)
