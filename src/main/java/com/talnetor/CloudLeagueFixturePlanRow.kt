/*
 * Immutable row pairing home and away participant ids and names for one week.
 */
package com.talnetor

data class CloudLeagueFixturePlanRow(
    val weekNumber: Int,
    val homeParticipantId: String,
    val homeParticipantName: String,
    val awayParticipantId: String,
    val awayParticipantName: String
)
