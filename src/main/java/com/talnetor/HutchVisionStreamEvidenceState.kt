/*
 * Per-match record of live segments and the times of unexpected stream ends.
 */
package com.talnetor

data class HutchVisionStreamEvidenceState(
    val matchIdentity: BilliardHutchMatchIdentity,
    val segments: List<HutchVisionStreamSegment> = emptyList(),
    val unexpectedInterruptionAtMs: List<Long> = emptyList()
)
