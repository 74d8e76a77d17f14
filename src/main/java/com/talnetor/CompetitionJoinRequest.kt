/*
 * Holds one player or team request to join a tournament or league; new requests start PENDING with
 * no requested division.
 */
package com.talnetor

data class CompetitionJoinRequest(
    val requestId: String,
    val targetType: CompetitionJoinTargetType,
    val targetId: String,
    val participantType: CompetitionJoinParticipantType,
    val participantId: String,
    val displayName: String,
    val requestedDivisionId: String? = null,
    val status: CompetitionJoinStatus = CompetitionJoinStatus.PENDING,
    val requestedAtMillis: Long
)
