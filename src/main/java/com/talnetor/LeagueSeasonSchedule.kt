/*
 * Bundles a season's teams, weekly matches and conflicts into one value.
 */
package com.talnetor

data class LeagueSeasonSchedule(
    val teams: List<LeagueScheduleTeam>,
    val weeks: List<LeagueSeasonWeek>,
    val conflicts: List<LeagueScheduleConflict>,
) {
    /**
     * Recomputed on every read by summing each week's match list.
     */
    val matchCount: Int
        get() = weeks.sumOf { it.matches.size }
}
