/*
 * Gates publication of a tournament match capsule on its timeline and server-written times, then
 * turns the checked snapshot into a finalization context. validate returns the first failing
 * message or null. toFinalizationContext calls validate first and throws IllegalArgumentException
 * carrying that message. Callers can therefore check softly with validate, or let the conversion
 * enforce the rules.
 */
package com.talnetor

object CloudTournamentMatchCapsulePublication {

    fun validate(snapshot: CloudTournamentMatchCapsulePublicationSnapshot): String? {
        // Timeline rules run before the time checks, so their message takes precedence.
        CloudTournamentMatchTimeline.validateForMatchCapsule(snapshot.timeline)?.let { return it }
        val publishedAt = snapshot.publishedAtMillis
            ?: return "MATCH CAPSULE REQUIRES SERVER-AUTHORED PUBLICATION TIME"
        val completedAt = snapshot.timeline.completedAtMillis
            ?: return "MATCH CAPSULE REQUIRES SERVER-AUTHORED TOURNAMENT COMPLETION TIME"
        // Equal times pass: completed at 5000 and published at 5000 is valid, while published at
        // 4999 is not.
        if (publishedAt < completedAt) {
            return "MATCH CAPSULE PUBLICATION TIME CANNOT PRECEDE MATCH COMPLETION"
        }
        return null
    }

    fun toFinalizationContext(
        snapshot: CloudTournamentMatchCapsulePublicationSnapshot,
        capsuleId: String,
        competitionName: String? = null,
        verificationStatus: MatchCapsuleVerificationStatus = MatchCapsuleVerificationStatus.UNVERIFIED,
        verificationEvidence: List<MatchCapsuleEvidence> = emptyList(),
    ): MatchCapsuleFinalizationContext {
        val validation = validate(snapshot)
        require(validation == null) { validation ?: "TOURNAMENT MATCH CAPSULE PUBLICATION IS INVALID" }
        // requireNotNull on the publish time cannot fail here, because validate returns null only
        // when that time is set.
        return CloudTournamentMatchTimeline.toFinalizationContext(
            snapshot = snapshot.timeline,
            capsuleId = capsuleId,
            competitionName = competitionName,
            publishedAtMillis = requireNotNull(snapshot.publishedAtMillis),
            verificationStatus = verificationStatus,
            verificationEvidence = verificationEvidence,
        )
    }
}
