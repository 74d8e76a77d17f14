/*
 * Carries one league match to be saved: two players by id and name, optional teams and start time,
 * venue, table and race length, defaulting to SCHEDULED.
 */
package com.talnetor

data class CloudLeagueMatchInput(
    val matchId: String,
    val seasonId: String,
    val divisionId: String,
    val playerOneId: String,
    val playerTwoId: String,
    val playerOneName: String,
    val playerTwoName: String,
    val teamOneId: String? = null,
    val teamTwoId: String? = null,
    val scheduledAtMillis: Long? = null,
    val venue: String,
    val tableName: String,
    val raceTo: Int,
    val status: CloudLeagueMatchStatus = CloudLeagueMatchStatus.SCHEDULED,
    val venueId: String = "",
    val tableId: String = "",
)
