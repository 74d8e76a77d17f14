/*
 * Immutable snapshot bundling a vision session's match identity, calibration and match state,
 * event counts, highlight keys, readiness flags and message.
 */
package com.talnetor

/**
 * Being a data class, equality, hashing and copy cover all nine properties.
 */
data class HutchVisionSessionState(
    val matchIdentity: BilliardHutchMatchIdentity,
    val calibrationStatus: HutchVisionCalibrationStatus,
    val matchState: HutchVisionMatchState,
    val visionEventCount: Int,
    val highlightEventKeys: List<String>,
    val canStartMatch: Boolean,
    val canGoLive: Boolean,
    val readyForMeasuredVerification: Boolean,
    val trustMessage: String
)
