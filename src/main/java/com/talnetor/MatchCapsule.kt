/*
 * Immutable record of one match: two participants, the winner's id, start, end and publish times
 * in milliseconds, optional competition, table, stream and replay references, and verification
 * status with evidence.
 */
package com.talnetor

data class MatchCapsule(
    val capsuleId: String,
    val matchId: String,
    val competitionId: String?,
    val competitionName: String?,
    val tableId: String?,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val playerOne: MatchCapsuleParticipant,
    val playerTwo: MatchCapsuleParticipant,
    val winnerPlayerId: String,
    val streamSessionId: String?,
    val replayUrl: String?,
    val verificationStatus: MatchCapsuleVerificationStatus,
    val verificationEvidence: List<MatchCapsuleEvidence>,
    val publishedAtMillis: Long
)
