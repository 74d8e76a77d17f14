/*
 * Holds one league match between two players: optional teams and time, venue, table, race-to
 * target, status, nullable scores and winner.
 */
package com.talnetor

/**
 * Every property is val, so a changed record is made with the generated copy().
 */
data class CloudLeagueMatchRecord(
    val matchId: String,
    val seasonId: String,
    val divisionId: String,
    val playerOneId: String,
    val playerTwoId: String,
    val playerOneName: String,
    val playerTwoName: String,
    val teamOneId: String?,
    val teamTwoId: String?,
    val scheduledAtMillis: Long?,
    val venue: String,
    val tableName: String,
    val raceTo: Int,
    val status: CloudLeagueMatchStatus,
    val scoreOne: Int?,
    val scoreTwo: Int?,
    val winnerParticipantId: String?
)
