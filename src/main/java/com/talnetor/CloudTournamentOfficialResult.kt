/*
 * Holds one official tournament match result as an immutable record: both players' ids, names and
 * scores, the raceTo target, the winner, the table and venue, and actorUid.
 */
package com.talnetor

/**
 * As a data class, equals, hashCode and copy use all twenty-two properties, so two results that
 * differ only in actorUid compare unequal.
 */
data class CloudTournamentOfficialResult(
    val resultId: String,
    val matchKey: String,
    val tournamentId: String,
    val tournamentName: String,
    val matchId: String,
    val disciplineCode: String,
    val playerOneEntrantId: String,
    val playerTwoEntrantId: String,
    val playerOneId: String,
    val playerTwoId: String,
    val playerOneName: String,
    val playerTwoName: String,
    val scoreOne: Int,
    val scoreTwo: Int,
    val raceTo: Int,
    val winnerEntrantId: String,
    val winnerPlayerId: String,
    val tableName: String,
    val venue: String,
    val countryCode: String,
    val formatLabel: String,
    val actorUid: String
)
