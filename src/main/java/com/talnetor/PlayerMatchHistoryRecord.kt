/*
 * Carries one match result as an immutable value: both players' ids and names, their scores, the
 * winner's id, when and where it was played, and which kind of event it came from.
 */
package com.talnetor

data class PlayerMatchHistoryRecord(
    val resultId: String,
    val source: PlayerMatchResultSource,
    val sourceId: String,
    val matchId: String,
    val disciplineCode: String,
    val competitionDivision: WorldCompetitionDivision,
    val countryCode: String,
    val playedAtMillis: Long,
    val playerOneId: String,
    val playerTwoId: String,
    val playerOneName: String,
    val playerTwoName: String,
    val scoreOne: Int,
    val scoreTwo: Int,
    val winnerPlayerId: String,
    val formatLabel: String = "",
    val venue: String = "",
    val tableName: String = "",
    val verified: Boolean
)
