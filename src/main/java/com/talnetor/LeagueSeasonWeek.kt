/*
 * Holds one numbered week's list of matches.
 */
package com.talnetor

data class LeagueSeasonWeek(
    val number: Int,
    val matches: List<LeagueSeasonMatch>,
    val byeTeamName: String? = null,
)
