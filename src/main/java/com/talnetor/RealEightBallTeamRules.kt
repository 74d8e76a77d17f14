package com.talnetor

/**
 * Real 8-Ball team-night roster and board-node rules.
 */
object RealEightBallTeamRules {
    const val DISCIPLINE_CODE = "REAL8"
    const val ACTIVE_PLAYERS_PER_NIGHT = 5
    const val MIN_ROSTER_PLAYERS = 5
    const val MAX_ROSTER_PLAYERS = 7

    /**
     * Null gives false; case and surrounding spaces are ignored, so " real8 " matches.
     */
    fun isRealEightBall(disciplineCode: String?): Boolean =
        disciplineCode?.trim()?.uppercase() == DISCIPLINE_CODE

    private fun normalized(playerId: String): String = playerId.trim().uppercase()

    /**
     * Returns an error reason when a roster is invalid, otherwise null. A
     * team roster for Real 8-Ball carries at most 7 players with no
     * duplicates; fewer than 5 is not blocked here — the 5-player minimum
     * is checked by canFieldTeamNight.
     */
    fun validateRoster(rosterPlayerIds: List<String>): String? {
        // Blank IDs are dropped, so empty roster slots never count toward the duplicate or size
        // checks; "ab" and " AB " are one player.
        val cleanRoster = rosterPlayerIds
            .map(::normalized)
            .filter { it.isNotBlank() }
        // Duplicates are checked before size, so an 8-entry roster with a repeat reports the
        // duplicate.
        if (cleanRoster.distinct().size != cleanRoster.size) {
            return "A PLAYER IS LISTED TWICE ON THIS ROSTER"
        }
        if (cleanRoster.size > MAX_ROSTER_PLAYERS) {
            return "A REAL 8-BALL ROSTER HOLDS AT MOST $MAX_ROSTER_PLAYERS PLAYERS"
        }
        return null
    }

    /**
     * Counts distinct non-blank IDs, so a player listed twice counts once toward the minimum of 5.
     */
    fun canFieldTeamNight(rosterPlayerIds: List<String>): Boolean =
        rosterPlayerIds
            .map(::normalized)
            .filter { it.isNotBlank() }
            .distinct()
            .size >= MIN_ROSTER_PLAYERS

    /**
     * Validates the five board nodes of a Real 8-Ball team night against both
     * rosters: exactly 5 nodes, 5 distinct home players and 5 distinct away
     * players, each matching an enrolled player on that side's roster.
     */
    fun validateTeamNightLineup(
        homeRosterPlayerIds: List<String>,
        awayRosterPlayerIds: List<String>,
        pairings: List<Pair<String, String>>
    ): String? {
        val homeRoster = homeRosterPlayerIds.map(::normalized).toSet()
        val awayRoster = awayRosterPlayerIds.map(::normalized).toSet()
        val homePlayers = pairings.map { normalized(it.first) }
        val awayPlayers = pairings.map { normalized(it.second) }

        // The count is checked first, so the distinct checks below mean each side fields five
        // different players.
        if (pairings.size != ACTIVE_PLAYERS_PER_NIGHT) {
            return "REAL 8-BALL TEAM NIGHTS USE EXACTLY $ACTIVE_PLAYERS_PER_NIGHT PLAYER MATCHES (${pairings.size} SET)"
        }
        if (homePlayers.distinct().size != ACTIVE_PLAYERS_PER_NIGHT) {
            return "HOME TEAM MUST USE $ACTIVE_PLAYERS_PER_NIGHT DIFFERENT PLAYERS"
        }
        if (awayPlayers.distinct().size != ACTIVE_PLAYERS_PER_NIGHT) {
            return "AWAY TEAM MUST USE $ACTIVE_PLAYERS_PER_NIGHT DIFFERENT PLAYERS"
        }
        if (homePlayers.any { it !in homeRoster }) {
            return "A HOME PLAYER IS NOT ON THE HOME ROSTER"
        }
        if (awayPlayers.any { it !in awayRoster }) {
            return "AN AWAY PLAYER IS NOT ON THE AWAY ROSTER"
        }
        return null
    }

    /** Roster players not assigned to any of the five active board nodes. */
    fun substitutes(rosterPlayerIds: List<String>, activePlayerIds: List<String>): List<String> {
        val active = activePlayerIds.map(::normalized).toSet()
        // Returns roster entries as written, in roster order; only the comparison is normalized.
        return rosterPlayerIds.filter { normalized(it) !in active }
    }

    /**
     * Returns the set of player IDs appearing on more than one team's roster.
     */
    fun duplicatePlayerIds(rostersByTeam: Map<String, List<String>>): Set<String> {
        val teamCountByPlayer = mutableMapOf<String, Int>()
        // Each roster is de-duplicated first, so a player listed twice on one team is not
        // reported. The result is sorted.
        rostersByTeam.values.forEach { roster ->
            roster.map(::normalized).filter { it.isNotBlank() }.distinct().forEach { playerId ->
                teamCountByPlayer[playerId] = (teamCountByPlayer[playerId] ?: 0) + 1
            }
        }
        return teamCountByPlayer.filterValues { it > 1 }.keys.toSortedSet()
    }
}
