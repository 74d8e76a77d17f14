/*
 * Groups one week's planned fixture rows with an optional bye participant; both bye fields default
 * to null.
 */
package com.talnetor

data class CloudLeagueFixtureWeek(
    val weekNumber: Int,
    val fixtures: List<CloudLeagueFixturePlanRow>,
    val byeParticipantId: String? = null,
    val byeParticipantName: String? = null,
)
