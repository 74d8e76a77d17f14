/*
 * Two calibration states: not yet calibrated, or ready.
 */
package com.talnetor

enum class HutchVisionCalibrationStatus { NOT_CALIBRATED, READY }
