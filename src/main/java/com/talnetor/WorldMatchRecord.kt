/*
 * Immutable match value carrying an eventId string; players, teams, table, schedule time and live
 * session are nullable, and division defaults to OPEN.
 */
package com.talnetor

data class WorldMatchRecord(
    val matchId: String,
    val eventId: String,
    val tableId: String? = null,
    val disciplineCode: String,
    val playerOneId: String? = null,
    val playerTwoId: String? = null,
    val teamOneId: String? = null,
    val teamTwoId: String? = null,
    val scheduledAtMillis: Long? = null,
    val status: WorldDirectoryMatchStatus,
    val liveSessionId: String? = null,
    val competitionDivision: WorldCompetitionDivision = WorldCompetitionDivision.OPEN
)
