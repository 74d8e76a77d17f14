/*
 * Provides an in-memory directory of league organizations, players and teams, with search, roster
 * lookup and readiness checks over lists the caller passes in. demoSnapshot builds a fixed sample,
 * and its lists can be fed back into the other functions, since the object keeps no mutable state.
 * Both searches trim and lowercase the query, match it as a substring of the record's joined
 * fields, sort by name then id, and page the result through the shared cursor helper. The page
 * size is validated before any filtering, so an out-of-range size throws even when nothing would
 * match.
 */
package com.talnetor

import java.util.Locale

object GlobalPlayerTeamDirectory {
    const val DEFAULT_PAGE_SIZE = 25
    const val MAX_PAGE_SIZE = 100

    /**
     * Every player comes from player(), so each one is verified and eligible. The first team lists
     * five existing ids, includes its captain and is locked, so readiness reports it ready; the
     * other two teams are unlocked and get "ROSTER NOT LOCKED".
     */
    fun demoSnapshot(): GlobalDirectorySnapshot {
        val players = listOf(
            player(
                "BHL-US-000001",
                "CASEY CHALK",
                "COVINGTON",
                "KY",
                "US",
                624,
                setOf(GlobalPlayerRole.PLAYER, GlobalPlayerRole.CAPTAIN)
            ),
            player("BHL-US-000002", "SARAH QUEEN", "FLORENCE", "KY", "US", 487),
            player("BHL-US-000003", "MIKE BANKS", "CINCINNATI", "OH", "US", 533),
            player("BHL-US-000004", "TINA RAILS", "NEWPORT", "KY", "US", 518),
            player("BHL-US-000005", "EDDIE CORNER", "ERLANGER", "KY", "US", 501),
            player(
                "BHL-US-000006",
                "GENE DOZER",
                "COVINGTON",
                "KY",
                "US",
                618,
                setOf(GlobalPlayerRole.PLAYER, GlobalPlayerRole.CAPTAIN)
            ),
            player(
                "BHL-GB-000001",
                "OLIVER BANKS",
                "LONDON",
                "ENG",
                "GB",
                603,
                setOf(GlobalPlayerRole.PLAYER, GlobalPlayerRole.CAPTAIN)
            ),
            player(
                "BHL-PH-000001",
                "MARCO REYES",
                "MANILA",
                "NCR",
                "PH",
                672,
                setOf(GlobalPlayerRole.PLAYER, GlobalPlayerRole.CAPTAIN)
            )
        )
        return GlobalDirectorySnapshot(
            organizations = listOf(
                GlobalLeagueOrganization("BHO-US-KY-0001", "NORTHERN KENTUCKY REAL 8-BALL", "NORTH AMERICA", "US", "America/New_York"),
                GlobalLeagueOrganization("BHO-GB-ENG-0001", "LONDON REAL 8-BALL", "EUROPE", "GB", "Europe/London"),
                GlobalLeagueOrganization("BHO-PH-NCR-0001", "MANILA REAL 8-BALL", "ASIA PACIFIC", "PH", "Asia/Manila")
            ),
            players = players,
            teams = listOf(
                GlobalLeagueTeam(
                    "BHT-US-000001",
                    "THE RUNOUTS",
                    "BHO-US-KY-0001",
                    "NORTHERN KENTUCKY PREMIER",
                    "BANKSHOT BILLIARDS",
                    "COVINGTON",
                    "US",
                    "BHL-US-000001",
                    listOf("BHL-US-000001", "BHL-US-000002", "BHL-US-000003", "BHL-US-000004", "BHL-US-000005"),
                    rosterLocked = true
                ),
                GlobalLeagueTeam(
                    "BHT-GB-000001",
                    "LONDON BREAKERS",
                    "BHO-GB-ENG-0001",
                    "LONDON PREMIER",
                    "THE CUE ROOM",
                    "LONDON",
                    "GB",
                    "BHL-GB-000001",
                    listOf("BHL-GB-000001"),
                    rosterLocked = false
                ),
                GlobalLeagueTeam(
                    "BHT-PH-000001",
                    "MANILA RUNNERS",
                    "BHO-PH-NCR-0001",
                    "MANILA PREMIER",
                    "METRO BILLIARDS",
                    "MANILA",
                    "PH",
                    "BHL-PH-000001",
                    listOf("BHL-PH-000001"),
                    rosterLocked = false
                )
            )
        )
    }

    /**
     * A blank query matches every player. Sorting by displayName and then playerId gives a fixed
     * order, which the id-based cursor needs to resume from the right record.
     */
    fun searchPlayers(
        players: List<GlobalLeaguePlayer>,
        query: String,
        cursor: String? = null,
        pageSize: Int = DEFAULT_PAGE_SIZE
    ): GlobalDirectoryPage<GlobalLeaguePlayer> {
        validatePageSize(pageSize)
        val normalizedQuery = query.normalized()
        val ordered = players.asSequence()
            .filter { normalizedQuery.isEmpty() || playerSearchText(it).contains(normalizedQuery) }
            .sortedWith(compareBy(GlobalLeaguePlayer::displayName, GlobalLeaguePlayer::playerId))
            .toList()
        return ordered.page(cursor, pageSize) { it.playerId }
    }

    fun searchTeams(
        teams: List<GlobalLeagueTeam>,
        organizations: List<GlobalLeagueOrganization>,
        query: String,
        cursor: String? = null,
        pageSize: Int = DEFAULT_PAGE_SIZE
    ): GlobalDirectoryPage<GlobalLeagueTeam> {
        validatePageSize(pageSize)
        // If two organizations share an id, the last one's name wins. An unknown organizationId
        // adds an empty string, so such a team can't be matched by organization name.
        val organizationNames = organizations.associate { it.organizationId to it.name }
        val normalizedQuery = query.normalized()
        // Fields are joined with spaces before matching, so a query can span two fields. For
        // example, "runouts northern" matches THE RUNOUTS, whose joined text contains "the runouts
        // northern kentucky premier".
        val ordered = teams.asSequence()
            .filter { team ->
                normalizedQuery.isEmpty() || listOf(
                    team.teamId,
                    team.name,
                    team.divisionName,
                    team.homeVenue,
                    team.city,
                    team.countryCode,
                    organizationNames[team.organizationId].orEmpty()
                ).joinToString(" ").normalized().contains(normalizedQuery)
            }
            .sortedWith(compareBy(GlobalLeagueTeam::name, GlobalLeagueTeam::teamId))
            .toList()
        return ordered.page(cursor, pageSize) { it.teamId }
    }

    fun roster(
        team: GlobalLeagueTeam,
        players: List<GlobalLeaguePlayer>
    ): List<GlobalLeaguePlayer> {
        // Ids with no player record are dropped silently, and the remaining players keep roster
        // order. If the player list has duplicate ids, the last record wins.
        val byId = players.associateBy { it.playerId }
        return team.rosterPlayerIds.mapNotNull { byId[it] }
    }

    fun readiness(
        team: GlobalLeagueTeam,
        players: List<GlobalLeaguePlayer>
    ): TeamReadiness {
        val byId = players.associateBy { it.playerId }
        val roster = team.rosterPlayerIds.mapNotNull { byId[it] }
        val blockers = mutableListOf<String>()
        if (team.rosterPlayerIds.isEmpty()) blockers += "ROSTER EMPTY"
        if (!team.rosterLocked) blockers += "ROSTER NOT LOCKED"
        // For example, roster ids [A, A] with captain B and a locked roster give DUPLICATE PLAYER
        // ID and CAPTAIN NOT ON ROSTER.
        if (team.rosterPlayerIds.distinct().size != team.rosterPlayerIds.size) blockers += "DUPLICATE PLAYER ID"
        if (team.captainPlayerId !in team.rosterPlayerIds) blockers += "CAPTAIN NOT ON ROSTER"
        // A duplicated id is resolved once per occurrence, so duplicates don't hide a missing
        // record. Only ids with no record make the two counts differ.
        if (roster.size != team.rosterPlayerIds.size) blockers += "PLAYER RECORD MISSING"
        // These four checks look only at resolved players. A missing record shows up through the
        // check above instead.
        if (roster.any { it.identityVerification != IdentityVerification.VERIFIED }) blockers += "IDENTITY REVIEW REQUIRED"
        if (roster.any { it.eligibility != PlayerEligibility.ELIGIBLE }) blockers += "ELIGIBILITY REVIEW REQUIRED"
        if (roster.any { !it.ratingVerified }) blockers += "RATING REVIEW REQUIRED"
        if (roster.any { !it.matchHistoryVerified }) blockers += "MATCH HISTORY REVIEW REQUIRED"
        return TeamReadiness(
            ready = blockers.isEmpty(),
            verifiedPlayers = roster.count {
                // A player counts only when all four checks pass, and a duplicated id is counted
                // once per occurrence.
                it.identityVerification == IdentityVerification.VERIFIED &&
                    it.eligibility == PlayerEligibility.ELIGIBLE &&
                    it.ratingVerified &&
                    it.matchHistoryVerified
            },
            rosterSize = team.rosterPlayerIds.size,
            issues = blockers.distinct()
        )
    }

    /**
     * Defaults to the PLAYER role alone. Verification, eligibility, rating and history flags are
     * fixed to passing values.
     */
    private fun player(
        id: String,
        name: String,
        city: String,
        region: String,
        country: String,
        rating: Int,
        roles: Set<GlobalPlayerRole> = setOf(GlobalPlayerRole.PLAYER)
    ) = GlobalLeaguePlayer(
        id,
        name,
        city,
        region,
        country,
        rating,
        IdentityVerification.VERIFIED,
        PlayerEligibility.ELIGIBLE,
        true,
        true,
        roles
    )

    /**
     * The fields are joined with spaces and then normalized, just like the query, so the match
     * ignores case and surrounding whitespace.
     */
    private fun playerSearchText(player: GlobalLeaguePlayer): String =
        listOf(player.playerId, player.displayName, player.city, player.regionCode, player.countryCode)
            .joinToString(" ")
            .normalized()

    private fun validatePageSize(value: Int) {
        // require throws IllegalArgumentException, so 0, negative sizes and anything above 100 are
        // rejected.
        require(value in 1..MAX_PAGE_SIZE) { "Directory pages must contain between 1 and $MAX_PAGE_SIZE records." }
    }

    /**
     * Locale.ROOT keeps lowercasing the same whatever the device locale is, so a Turkish locale
     * can't change how "I" is mapped.
     */
    private fun String.normalized(): String = trim().lowercase(Locale.ROOT)

    // The cursor is the id of the last record of the previous page; an unknown cursor starts from the beginning.
    private fun <T> List<T>.page(cursor: String?, pageSize: Int, idOf: (T) -> String): GlobalDirectoryPage<T> {
        // For sorted ids [a, b, c, d, e], cursor "b" is found at index 1, so paging starts at 2. A
        // null or unknown cursor starts at 0, and a repeated id resumes after its first
        // occurrence.
        val start = cursor?.let { value -> indexOfFirst { idOf(it) == value }.let { if (it >= 0) it + 1 else 0 } } ?: 0
        val items = drop(start).take(pageSize)
        // With pageSize 2 and start 2, items are c and d, and since 4 < 5 the next cursor is "d".
        // The following call starts at 4 and returns only e; since 5 is not less than 5, next is
        // null.
        val next = if (start + items.size < size) items.lastOrNull()?.let(idOf) else null
        // The total is the size of the whole filtered list, not of this page.
        return GlobalDirectoryPage(items, size, next)
    }
}
