/*
 * Bundles a match identity, an optional table calibration and the event timeline into one value.
 */
package com.talnetor

data class HutchVisionPersistedSession(
    val identity: BilliardHutchMatchIdentity,
    val calibration: HutchVisionTableCalibration?,
    val timeline: List<HutchVisionEvent>
)
