/*
 * Describes one match's verification claim; the stream, recording and note strings default to
 * empty, and vision evidence defaults to false.
 */
package com.talnetor

data class HutchMatchVerificationInput(
    val matchId: String,
    val status: HutchMatchVerificationStatus,
    val streamUrl: String = "",
    val recordingReference: String = "",
    val operatorNote: String = "",
    val visionEvidenceReady: Boolean = false
)
