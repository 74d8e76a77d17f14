/*
 * Immutable value for one world event: identity, location, discipline, schedule and status; room,
 * end time and junior policy are optional, and division defaults to OPEN.
 */
package com.talnetor

data class WorldEventRecord(
    val eventId: String,
    val roomId: String? = null,
    val displayName: String,
    val eventType: WorldEventType,
    val disciplineCode: String,
    val countryCode: String,
    val regionCode: String,
    val city: String,
    val startsAtMillis: Long,
    val endsAtMillis: Long? = null,
    val status: WorldEventStatus,
    val competitionDivision: WorldCompetitionDivision = WorldCompetitionDivision.OPEN,
    val juniorPolicyId: String? = null
)
