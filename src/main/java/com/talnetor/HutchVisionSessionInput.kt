/*
 * Everything a session is built from; the calibration and the events may be absent.
 */
package com.talnetor

data class HutchVisionSessionInput(
    val assignment: CloudMatchAssignment,
    val calibration: HutchVisionTableCalibration? = null,
    val timeline: List<HutchVisionEvent> = emptyList()
)
