/*
 * Decides which timestamps a status change should write and checks that a stored start and
 * completion time can back a Match Capsule. It then turns a snapshot that passes the check into a
 * finalization context, throwing when the check fails.
 */
package com.talnetor

/**
 * Server-authored lifecycle transitions. These rules are pure.
 * Start is set only when a match first enters LIVE from WAITING or READY;
 * completion only when it first enters COMPLETE.
 */
object CloudTournamentMatchTimeline {
    /**
     * READY→LIVE stamps only the start, and PAUSED→LIVE stamps nothing, so resuming keeps the
     * first start. LIVE→COMPLETE stamps the completion, and COMPLETE→COMPLETE stamps nothing.
     * WAITING→COMPLETE stamps the completion with no start.
     */
    fun forTransition(previousStatus: CloudTournamentMatchStatus, nextStatus: CloudTournamentMatchStatus): CloudTournamentMatchTimelineWrite {
        val starting = nextStatus == CloudTournamentMatchStatus.LIVE &&
            previousStatus in setOf(CloudTournamentMatchStatus.WAITING, CloudTournamentMatchStatus.READY)
        val completing = nextStatus == CloudTournamentMatchStatus.COMPLETE && previousStatus != CloudTournamentMatchStatus.COMPLETE
        return CloudTournamentMatchTimelineWrite(stampStartedAt = starting, stampCompletedAt = completing)
    }

    /** Returns a user-facing reason when authoritative timestamps cannot become immutable proof. */
    fun validateForMatchCapsule(snapshot: CloudTournamentMatchTimelineSnapshot): String? {
        // A missing start is reported before a missing completion, so only the first gap is named.
        val started = snapshot.startedAtMillis ?: return "MATCH CAPSULE REQUIRES SERVER-AUTHORED TOURNAMENT START TIME"
        val completed = snapshot.completedAtMillis ?: return "MATCH CAPSULE REQUIRES SERVER-AUTHORED TOURNAMENT COMPLETION TIME"
        return when {
            started < 0L -> "TOURNAMENT START TIME IS INVALID"
            // Equal start and completion times pass. Because the start must be at least zero and
            // the completion at least the start, the completion is never negative.
            completed < started -> "TOURNAMENT COMPLETION TIME CANNOT PRECEDE START TIME"
            else -> null
        }
    }

    fun toFinalizationContext(
        snapshot: CloudTournamentMatchTimelineSnapshot,
        capsuleId: String,
        competitionName: String? = null,
        publishedAtMillis: Long,
        verificationStatus: MatchCapsuleVerificationStatus = MatchCapsuleVerificationStatus.UNVERIFIED,
        verificationEvidence: List<MatchCapsuleEvidence> = emptyList(),
    ): MatchCapsuleFinalizationContext {
        // The validation message becomes the exception message, so the requireNotNull calls below
        // cannot fail.
        validateForMatchCapsule(snapshot)?.let { throw IllegalArgumentException(it) }
        return MatchCapsuleFinalizationContext(
            capsuleId = capsuleId,
            competitionName = competitionName,
            startedAtMillis = requireNotNull(snapshot.startedAtMillis),
            endedAtMillis = requireNotNull(snapshot.completedAtMillis),
            publishedAtMillis = publishedAtMillis,
            verificationStatus = verificationStatus,
            verificationEvidence = verificationEvidence,
        )
    }
}
