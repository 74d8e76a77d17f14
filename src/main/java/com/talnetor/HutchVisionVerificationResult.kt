/*
 * Pairs a verification status with its confidence, streamed percentage and reason text.
 */
package com.talnetor

data class HutchVisionVerificationResult(
    val status: HutchVisionVerificationStatus,
    val confidencePercent: Int,
    val streamedPercent: Int,
    val reason: String,
)
