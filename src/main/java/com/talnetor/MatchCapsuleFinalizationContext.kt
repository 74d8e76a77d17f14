/*
 * Carries the per-capsule values that the finalizer merges with an official result seed; its
 * timestamps are millisecond values whose order is checked during finalization.
 */
package com.talnetor

data class MatchCapsuleFinalizationContext(
    val capsuleId: String,
    val competitionName: String? = null,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val publishedAtMillis: Long,
    val verificationStatus: MatchCapsuleVerificationStatus =
        MatchCapsuleVerificationStatus.UNVERIFIED,
    val verificationEvidence: List<MatchCapsuleEvidence> = emptyList()
)
