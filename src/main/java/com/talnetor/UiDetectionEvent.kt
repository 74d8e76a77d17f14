/*
 * One detection result for display, with its risk level and music and speech confidences.
 */
package com.talnetor

internal data class UiDetectionEvent(
    val time: String,
    val statusText: String,
    val explanation: String,
    val riskLevel: CopyrightRiskLevel,
    val musicConfidence: Float,
    val speechConfidence: Float
)
