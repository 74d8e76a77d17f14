/*
 * Records one detection outcome with its time, status, explanation and risk level.
 */
package com.talnetor

data class DetectionEvent(
    val time: String,
    val status: String,
    val explanation: String,
    val riskLevel: CopyrightRiskLevel
)
