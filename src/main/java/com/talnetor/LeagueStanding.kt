/*
 * Holds one team's season tally of wins, losses, points and racks won.
 */
package com.talnetor

data class LeagueStanding(
    val teamId: String,
    val teamName: String,
    val wins: Int,
    val losses: Int,
    val points: Int,
    val racksWon: Int,
)
