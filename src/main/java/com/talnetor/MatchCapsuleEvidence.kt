/*
 * One item of verification evidence; MatchCapsuleContract checks its trimmed lengths and
 * non-negative capture time.
 */
package com.talnetor

data class MatchCapsuleEvidence(
    val source: String,
    val referenceId: String,
    val capturedAtMillis: Long
)
