/*
 * One league participant with its kind, active flag and nullable division id.
 */
package com.talnetor

data class CloudLeagueParticipantRecord(
    val participantId: String,
    val displayName: String,
    val participantType: CloudLeagueParticipantType,
    val active: Boolean,
    val divisionId: String?,
)
