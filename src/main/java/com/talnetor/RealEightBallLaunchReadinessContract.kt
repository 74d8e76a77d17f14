/*
 * Turns a league summary and its cloud operations state into a readiness report of seven gates,
 * built in a fixed order: cloud data, ruleset, season, division, venue, roster, schedule. Each
 * gate goes through the private helper, which takes one boolean and picks both the status and the
 * matching text. The order matters because the report treats the first non-ready gate as the next
 * step and as the basis of the operator action. The roster target depends on whether the league is
 * team- or player-based.
 */
package com.talnetor

object RealEightBallLaunchReadinessContract {
    /**
     * Active teams a team league needs before its first session; it is public, so code outside
     * this object can read it.
     */
    const val FIRST_SESSION_TEAM_TARGET = 8
    /**
     * Active players a player league needs.
     */
    private const val MIN_PLAYER_LEAGUE_ROSTER = 2

    fun evaluate(
        league: CloudLeagueSummary,
        operations: CloudLeagueOperationsState
    ): RealEightBallLaunchReadinessReport {
        // Inactive participants are dropped once, so both the team count and the player count
        // include only active entries.
        val activeParticipants = operations.participants.filter { it.active }
        val activeTeamCount = activeParticipants.count { it.participantType == CloudLeagueParticipantType.TEAM }
        val activePlayerCount = activeParticipants.count { it.participantType == CloudLeagueParticipantType.PLAYER }
        // Cancelled matches count toward neither the scheduled count nor the match total, so
        // cancelling the only incomplete match can let the schedule gate pass, and cancelling
        // every match blocks it.
        val matches = operations.matches.filter { it.status != CloudLeagueMatchStatus.CANCELLED }
        // A match is fully assigned only with a time, a non-blank venue and table, and a race
        // above zero. For example, 3 complete matches out of 4 keep the schedule gate blocked with
        // the text "3 / 4".
        val scheduledMatchCount = matches.count {
            it.scheduledAtMillis != null && it.venue.isNotBlank() && it.tableName.isNotBlank() && it.raceTo > 0
        }
        // Any participant type other than TEAM takes the player branch; such a league then needs 2
        // active players and counts players, not teams.
        val expectedRoster = if (league.participantType == CloudLeagueParticipantType.TEAM) {
            FIRST_SESSION_TEAM_TARGET
        } else {
            MIN_PLAYER_LEAGUE_ROSTER
        }
        val activeRosterCount = if (league.participantType == CloudLeagueParticipantType.TEAM) {
            activeTeamCount
        } else {
            activePlayerCount
        }
        val participantLabel = if (league.participantType == CloudLeagueParticipantType.TEAM) "teams" else "players"

        // The list order is part of the result: the report reads the first non-ready gate as the
        // next action, so reordering gates changes what the operator is told to fix first.
        return RealEightBallLaunchReadinessReport(
            listOf(
                gate(
                    key = "cloud",
                    title = "CLOUD DATA HEALTH",
                    ready = !operations.loading && operations.errorMessage == null,
                    readyDetail = "Cloud League data is loaded with no reported error.",
                    blockedDetail = when {
                        // Loading is checked before the error, so while data is loading any error
                        // message stays hidden.
                        operations.loading -> "Wait for League Command to finish loading cloud data."
                        operations.errorMessage != null -> "Fix the cloud data error before league night: ${operations.errorMessage}"
                        else -> "Cloud League data is not ready."
                    }
                ),
                gate(
                    key = "rules",
                    title = "REAL 8-BALL RULESET",
                    ready = CloudLeagueContract.canonicalDisciplineCode(league.disciplineCode) == "REAL8",
                    readyDetail = "The league is configured for BilliardHutch Real 8-Ball.",
                    blockedDetail = "Set this league's game to Real 8-Ball before the first session."
                ),
                gate(
                    key = "season",
                    title = "SEASON",
                    ready = operations.seasons.any { it.status != CloudLeagueSeasonStatus.CANCELLED },
                    readyDetail = "At least one non-cancelled season is configured.",
                    blockedDetail = "Create the first Real 8-Ball season."
                ),
                gate(
                    key = "division",
                    title = "DIVISION",
                    ready = operations.divisions.isNotEmpty(),
                    readyDetail = "At least one division is configured.",
                    blockedDetail = "Create the first division for the league."
                ),
                gate(
                    key = "venue",
                    title = "VENUE + TABLES",
                    ready = operations.venues.any { it.tableCount > 0 },
                    readyDetail = "A venue with playable tables is configured.",
                    blockedDetail = "Add the host pool room and its available table count."
                ),
                gate(
                    key = "roster",
                    title = "FIRST SESSION ROSTER",
                    ready = activeRosterCount >= expectedRoster,
                    readyDetail = "$activeRosterCount active $participantLabel are ready.",
                    blockedDetail = "Approve the first-session roster: $activeRosterCount / $expectedRoster active $participantLabel."
                ),
                gate(
                    key = "schedule",
                    title = "PUBLISHED MATCH ASSIGNMENTS",
                    ready = matches.isNotEmpty() && scheduledMatchCount == matches.size,
                    readyDetail = "${matches.size} match assignments have time, venue, table, and race.",
                    blockedDetail = if (matches.isEmpty()) {
                        "Publish the first real schedule into League Command and My Match."
                    } else {
                        "Finish match assignments: $scheduledMatchCount / ${matches.size} have time, venue, table, and race."
                    }
                )
            )
        )
    }

    /**
     * Deriving both detail and status from one boolean keeps them in agreement; the other text is
     * discarded.
     */
    private fun gate(
        key: String,
        title: String,
        ready: Boolean,
        readyDetail: String,
        blockedDetail: String
    ) = RealEightBallLaunchGate(
        key = key,
        title = title,
        detail = if (ready) readyDetail else blockedDetail,
        status = if (ready) RealEightBallLaunchGateStatus.READY else RealEightBallLaunchGateStatus.ACTION_NEEDED
    )
}
