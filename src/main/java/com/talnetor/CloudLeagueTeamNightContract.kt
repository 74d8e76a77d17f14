/*
 * Checks a team-night result and applies it to the standings. validate requires the fixture,
 * season and division ids, two different team ids of the fixed form, names of at least two
 * characters, non-negative scores and no draw. It returns the first failing message, or null if
 * all checks pass. applyResult refuses any input that validate rejects. It then adds one game to
 * each team's row and passes every row to CloudLeagueContract.rankStandings for ordering.
 */
package com.talnetor

import java.util.Locale

/**
 * Validates Cloud League team-night results and applies them to the standings.
 */
object CloudLeagueTeamNightContract {
    /**
     * Ids are trimmed and uppercased before matching, so lowercase input still passes.
     */
    private val teamIdPattern = Regex("^BHT-[A-Z]{2}-[A-Z0-9]{8}$")

    fun validate(input: CloudLeagueTeamNightResultInput): String? {
        val homeId = input.homeTeamId.trim().uppercase(Locale.ROOT)
        val awayId = input.awayTeamId.trim().uppercase(Locale.ROOT)
        // The checks run in this order, and only the first failure is returned.
        return when {
            input.fixtureId.trim().isBlank() -> "TEAM NIGHT FIXTURE ID IS REQUIRED"
            input.seasonId.trim().isBlank() -> "TEAM NIGHT SEASON ID IS REQUIRED"
            input.divisionId.trim().isBlank() -> "TEAM NIGHT DIVISION ID IS REQUIRED"
            !(teamIdPattern.matches(homeId) && teamIdPattern.matches(awayId)) ->
                "TEAM NIGHT REQUIRES TWO PERMANENT BHT TEAM IDS"
            homeId == awayId -> "A TEAM CANNOT PLAY ITSELF"
            input.homeTeamName.trim().length < 2 || input.awayTeamName.trim().length < 2 ->
                "BOTH TEAM NAMES ARE REQUIRED"
            input.homeScore < 0 || input.awayScore < 0 -> "TEAM NIGHT SCORES CANNOT BE NEGATIVE"
            input.homeScore == input.awayScore -> "TEAM NIGHT REQUIRES A WINNER"
            else -> null
        }
    }

    fun applyResult(
        rows: List<CloudLeagueStandingRow>,
        input: CloudLeagueTeamNightResultInput,
    ): List<CloudLeagueStandingRow> {
        require(validate(input) == null) { "INVALID TEAM NIGHT RESULT" }
        val homeId = input.homeTeamId.trim().uppercase(Locale.ROOT)
        val awayId = input.awayTeamId.trim().uppercase(Locale.ROOT)
        val homeWon = input.homeScore > input.awayScore
        // Keys are normalised the same way as homeId, so stored ids differing only in case or
        // spaces still match. If two rows normalise to one key, the later row wins.
        val map = rows.associateBy { it.participantId.trim().uppercase(Locale.ROOT) }.toMutableMap()
        map[homeId] = map.updated(homeId, input.homeTeamName, input.homeScore, input.awayScore, homeWon)
        // The away side gets the scores swapped and the opposite win flag, so exactly one team is
        // credited with the win.
        map[awayId] = map.updated(awayId, input.awayTeamName, input.awayScore, input.homeScore, !homeWon)
        return CloudLeagueContract.rankStandings(map.values.toList())
    }

    private fun MutableMap<String, CloudLeagueStandingRow>.updated(
        teamId: String,
        teamName: String,
        scoreFor: Int,
        scoreAgainst: Int,
        won: Boolean,
    ): CloudLeagueStandingRow {
        // A team with no row yet starts from zeros under its normalised id.
        val current = this[teamId] ?: CloudLeagueStandingRow(teamId, teamName.trim(), 0, 0, 0, 0, 0, 0)
        // A win adds 3 standing points and a loss adds none; for example, a 5–3 home win takes a
        // new home row to 3 points and 1 played, while the away row gets 0 points and 1 loss.
        return current.copy(
            displayName = teamName.trim(),
            played = current.played + 1,
            wins = current.wins + if (won) 1 else 0,
            losses = current.losses + if (won) 0 else 1,
            pointsFor = current.pointsFor + scoreFor,
            pointsAgainst = current.pointsAgainst + scoreAgainst,
            standingPoints = current.standingPoints + if (won) 3 else 0,
        )
    }
}
