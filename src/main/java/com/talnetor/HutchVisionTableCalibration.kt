/*
 * Table calibration held as a list of corner points.
 */
package com.talnetor

data class HutchVisionTableCalibration(
    val corners: List<HutchVisionPoint>
)
