/*
 * Builds a two-half league season by the circle method and checks each week for clashes.
 * generateDoubleRoundRobin rotates seats to make the first half, mirrors it with home and away
 * swapped, and passes all weeks to findConflicts, so the schedule carries its own conflict list.
 * scheduledMatch builds every match and takes venue and tables from the home team. teamSchedule
 * reads a finished schedule by team ID.
 */
package com.talnetor

object LeagueScheduleEngine {

    /**
     * Eight teams give an even rotation, so a generated season has seven rounds, no bye and 14
     * weeks in total.
     */
    fun demoTeams(): List<LeagueScheduleTeam> = listOf(
        LeagueScheduleTeam("runouts", "THE RUNOUTS", "BANKSHOT BILLIARDS", "TABLES 3–4"),
        LeagueScheduleTeam("break-kings", "BREAK KINGS", "DOZER’S BILLIARDS", "TABLES 1–2"),
        LeagueScheduleTeam("eight-ball", "EIGHT BALL SYNDICATE", "RIVER CITY CUES", "TABLES 5–6"),
        LeagueScheduleTeam("bank-shots", "BANK SHOTS", "THE GREEN ROOM", "TABLES 1–2"),
        LeagueScheduleTeam("northern-lights", "NORTHERN LIGHTS", "NORTHERN KENTUCKY BILLIARDS", "TABLES 3–4"),
        LeagueScheduleTeam("corner-crew", "CORNER CREW", "CORNER POCKET", "TABLES 1–2"),
        LeagueScheduleTeam("rail-riders", "RAIL RIDERS", "BREAKERS CLUB", "TABLES 5–6"),
        LeagueScheduleTeam("felt-force", "FELT FORCE", "MAPLE LANE HOUSE", "TABLES 1–2")
    )

    fun generateDoubleRoundRobin(
        teams: List<LeagueScheduleTeam>,
        startTime: String = "7:00 PM"
    ): LeagueSeasonSchedule {
        require(teams.size >= 2) { "A schedule requires at least two teams." }
        // Unique IDs matter later: the mirrored half looks teams up by ID with first, and
        // findConflicts counts appearances by ID.
        require(teams.map { it.id }.distinct().size == teams.size) {
            "Every team must have a unique ID."
        }

        // Circle method: a null seat stands for the bye when the team count is odd.
        val rotation = teams.toMutableList<LeagueScheduleTeam?>()
        // With five teams the rotation grows to six seats, giving five rounds in which one team
        // sits out each week.
        if (rotation.size % 2 != 0) rotation += null
        val firstRound = mutableListOf<LeagueSeasonWeek>()

        // An n-seat rotation needs n - 1 rounds for every pair to meet once, and each round pairs
        // seat i with seat n-1-i.
        repeat(rotation.size - 1) { round ->
            val weekNumber = round + 1
            val matches = mutableListOf<LeagueSeasonMatch>()
            var byeTeamName: String? = null

            repeat(rotation.size / 2) { slot ->
                val firstTeam = rotation[slot]
                val secondTeam = rotation[rotation.lastIndex - slot]
                if (firstTeam == null || secondTeam == null) {
                    byeTeamName = firstTeam?.name ?: secondTeam?.name
                    // Returning from the repeat lambda skips only this slot; the remaining slots
                    // of the round are still paired.
                    return@repeat
                }

                // The parity of round plus slot alternates who hosts: in round 0 the seat-0 team
                // is home, and in round 1 it is away.
                val alternateVenue = (round + slot) % 2 == 0
                val home = if (alternateVenue) firstTeam else secondTeam
                val away = if (alternateVenue) secondTeam else firstTeam
                matches += scheduledMatch(weekNumber, home, away, startTime)
            }

            firstRound += LeagueSeasonWeek(weekNumber, matches, byeTeamName)
            // Seat 0 stays fixed; the last seat moves up to seat 1.
            val lastSeat = rotation.removeAt(rotation.lastIndex)
            rotation.add(1, lastSeat)
        }

        // The second half repeats the first with home and away swapped.
        val secondRound = firstRound.map { source ->
            val weekNumber = source.number + firstRound.size
            LeagueSeasonWeek(
                number = weekNumber,
                matches = source.matches.map { match ->
                    val originallyAway = teams.first { it.id == match.awayTeamId }
                    val originallyHome = teams.first { it.id == match.homeTeamId }
                    scheduledMatch(weekNumber, originallyAway, originallyHome, startTime)
                },
                byeTeamName = source.byeTeamName
            )
        }

        val weeks = firstRound + secondRound
        return LeagueSeasonSchedule(teams, weeks, findConflicts(weeks))
    }

    fun findConflicts(weeks: List<LeagueSeasonWeek>): List<LeagueScheduleConflict> {
        val conflicts = mutableListOf<LeagueScheduleConflict>()
        weeks.forEach { week ->
            val weekConflicts = mutableListOf<LeagueScheduleConflict>()
            val participantIds = week.matches.flatMap { listOf(it.homeTeamId, it.awayTeamId) }
            // Each team ID that appears in two or more matches of a week yields exactly one
            // conflict.
            participantIds.groupingBy { it }
                .eachCount()
                .filterValues { it > 1 }
                .keys
                .forEach { teamId ->
                    weekConflicts += LeagueScheduleConflict(
                        week.number,
                        "$teamId is scheduled more than once."
                    )
                }

            week.matches
                .filter { it.homeTeamId == it.awayTeamId }
                .forEach { match ->
                    weekConflicts += LeagueScheduleConflict(
                        week.number,
                        "${match.homeTeamName} is scheduled against itself."
                    )
                }

            // Matches clash only when venue, tables and start time are all equal, so the same
            // table label at different venues is not a clash.
            week.matches
                .groupBy { "${it.venue}|${it.tables}|${it.startTime}" }
                .values
                .filter { it.size > 1 }
                .forEach { sharedTable ->
                    val match = sharedTable.first()
                    weekConflicts += LeagueScheduleConflict(
                        week.number,
                        "${match.venue} ${match.tables} is double-booked at ${match.startTime}."
                    )
                }
            conflicts += weekConflicts
        }
        return conflicts
    }

    fun teamSchedule(schedule: LeagueSeasonSchedule, teamId: String): List<LeagueSeasonMatch> {
        // Matches come back in week order, home and away alike; an ID missing from the schedule's
        // teams is rejected rather than giving an empty list.
        require(schedule.teams.any { it.id == teamId }) { "Unknown team ID." }
        return schedule.weeks
            .flatMap { it.matches }
            .filter { it.homeTeamId == teamId || it.awayTeamId == teamId }
    }

    private fun scheduledMatch(
        weekNumber: Int,
        home: LeagueScheduleTeam,
        away: LeagueScheduleTeam,
        startTime: String
    ): LeagueSeasonMatch = LeagueSeasonMatch(
        weekNumber = weekNumber,
        homeTeamId = home.id,
        homeTeamName = home.name,
        awayTeamId = away.id,
        awayTeamName = away.name,
        venue = home.homeVenue,
        tables = home.homeTables,
        startTime = startTime
    )
}
