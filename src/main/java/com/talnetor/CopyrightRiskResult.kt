package com.talnetor

/**
 * Confidences are the best matching category scores, or 0 when nothing matched.
 */
data class CopyrightRiskResult(
    val riskLevel: CopyrightRiskLevel,
    val musicConfidence: Float,
    val speechConfidence: Float,
    val statusText: String,
    val explanation: String,
    val shouldMute: Boolean
)
