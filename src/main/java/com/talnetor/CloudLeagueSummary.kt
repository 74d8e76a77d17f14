/*
 * Holds one league's settings, status and ownership; status and directorUids correspond to the
 * Firestore fields that the status repository reads and checks.
 */
package com.talnetor

data class CloudLeagueSummary(
    val leagueId: String,
    val name: String,
    val countryCode: String,
    val regionCode: String,
    val city: String,
    val timeZoneId: String,
    val disciplineCode: String,
    val participantType: CloudLeagueParticipantType,
    val competitionDivision: WorldCompetitionDivision,
    val juniorPolicyId: String?,
    val defaultRaceTo: Int,
    val status: CloudLeagueStatus,
    val ownerUid: String,
    val directorUids: List<String>
)
