/*
 * Holds one bracket match: two player names, their scores, the race target, table and status.
 */
package com.talnetor

internal data class BracketMatch(
    val id: String,
    val round: String,
    val side: BracketSide,
    val playerOne: String,
    val playerTwo: String,
    val playerOneScore: Int,
    val playerTwoScore: Int,
    val raceTo: Int,
    val table: String,
    val status: BracketMatchStatus
)
