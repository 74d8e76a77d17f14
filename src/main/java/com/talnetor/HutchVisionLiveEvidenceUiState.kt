/*
 * Live screen state: a started flag, plus evidence and verification that default to null.
 */
package com.talnetor

data class HutchVisionLiveEvidenceUiState(
    val sessionStarted: Boolean = false,
    val evidence: HutchVisionMeasuredEvidence? = null,
    val verification: HutchVisionVerificationResult? = null
)
