/*
 * Carries the values needed to define a league: its name, location, time zone, discipline and
 * competition settings.
 */
package com.talnetor

/**
 * Unless given, the participant type is TEAM, the division is OPEN, there is no junior policy and
 * defaultRaceTo is 7.
 */
data class CloudLeagueInput(
    val name: String,
    val countryCode: String,
    val regionCode: String,
    val city: String,
    val timeZoneId: String,
    val disciplineCode: String,
    val participantType: CloudLeagueParticipantType = CloudLeagueParticipantType.TEAM,
    val competitionDivision: WorldCompetitionDivision = WorldCompetitionDivision.OPEN,
    val juniorPolicyId: String? = null,
    val defaultRaceTo: Int = 7,
)
