/*
 * Pairs a Boolean flag with a callback that takes a table calibration.
 */
package com.talnetor

data class HutchVisionSmartTableCameraProfileActions(
    val canSeedFirstGuide: Boolean,
    val seedFirstGuide: (HutchVisionTableCalibration) -> Unit,
)
