/*
 * Keeps league standings as immutable lists made up of a fixed seed table, a match report that
 * returns a new list, and text helpers for records and nationals checks. Both startingStandings
 * and reportMatch sort with the same shared comparator, so their results are always in ranked
 * order. reportMatch does not change the list passed in; it copies only the two rows that played
 * and passes the rest through.
 */
package com.talnetor

object LeagueNightEngine {
    /**
     * Ranks by points, then wins, then racks won, all descending, with team name ascending as the
     * last tie-break so tied rows keep a stable order.
     */
    private val standingOrder = compareByDescending<LeagueStanding> { it.points }
        .thenByDescending { it.wins }
        .thenByDescending { it.racksWon }
        .thenBy { it.teamName }

    fun startingStandings(): List<LeagueStanding> = listOf(
        LeagueStanding(
            teamId = "runouts",
            teamName = "THE RUNOUTS",
            wins = 7,
            losses = 1,
            points = 21,
            racksWon = 52
        ),
        LeagueStanding(
            teamId = "break-kings",
            teamName = "BREAK KINGS",
            wins = 6,
            losses = 2,
            points = 18,
            racksWon = 47
        ),
        LeagueStanding(
            teamId = "eight-ball",
            teamName = "EIGHT BALL SYNDICATE",
            wins = 5,
            losses = 3,
            points = 15,
            racksWon = 43
        ),
        LeagueStanding(
            teamId = "bank-shots",
            teamName = "BANK SHOTS",
            wins = 4,
            losses = 4,
            points = 12,
            racksWon = 39
        )
    ).sortedWith(standingOrder)

    fun reportMatch(
        standings: List<LeagueStanding>,
        homeTeamId: String,
        awayTeamId: String,
        homeScore: Int,
        awayScore: Int
    ): List<LeagueStanding> {
        require(homeTeamId != awayTeamId) { "A team cannot play itself." }
        require(homeScore >= 0 && awayScore >= 0) { "Scores cannot be negative." }
        // Ties are rejected because every match must give exactly one win and one loss.
        require(homeScore != awayScore) { "League matches require a winner." }
        val knownIds = standings.map { it.teamId }.toSet()
        // Only existence is checked, so duplicate team ids in the standings would each be updated
        // by the map below.
        require(homeTeamId in knownIds && awayTeamId in knownIds) {
            "Both teams must exist in the standings."
        }

        // Example: home 5 and away 3 makes home the winner, so home gains 1 win, 3 points and 5
        // racks, and away gains 1 loss and 3 racks.
        val winnerId = if (homeScore > awayScore) homeTeamId else awayTeamId
        return standings.map { standing ->
            when (standing.teamId) {
                homeTeamId -> standing.copy(
                    wins = standing.wins + if (winnerId == homeTeamId) 1 else 0,
                    losses = standing.losses + if (winnerId == homeTeamId) 0 else 1,
                    points = standing.points + if (winnerId == homeTeamId) 3 else 0,
                    racksWon = standing.racksWon + homeScore
                )

                awayTeamId -> standing.copy(
                    wins = standing.wins + if (winnerId == awayTeamId) 1 else 0,
                    losses = standing.losses + if (winnerId == awayTeamId) 0 else 1,
                    points = standing.points + if (winnerId == awayTeamId) 3 else 0,
                    racksWon = standing.racksWon + awayScore
                )

                else -> standing
            }
        }.sortedWith(standingOrder)
    }

    /**
     * Formats the record as wins-losses, so 7 wins and 1 loss gives "7-1".
     */
    fun recordLabel(standing: LeagueStanding): String =
        "${standing.wins}-${standing.losses}"

    fun nationalsLockSummary(
        rosterVerified: Boolean,
        identityVerified: Boolean,
        ratingVerified: Boolean,
        historyVerified: Boolean
    ): String {
        val checks = listOf(
            rosterVerified,
            identityVerified,
            ratingVerified,
            historyVerified
        )
        val verifiedCount = checks.count { it }
        // The ready text hard-codes 4 of 4 to match the four checks listed, while the review text
        // builds both counts from the list.
        return if (verifiedCount == checks.size) {
            "NATIONALS LOCK READY • 4 OF 4 VERIFIED"
        } else {
            "NATIONALS LOCK REVIEW • $verifiedCount OF ${checks.size} VERIFIED"
        }
    }
}
