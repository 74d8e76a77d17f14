/*
 * Validates a team-night lineup request and derives ids for its child matches. Each validator
 * returns the first failing message, or null when the input passes. The status and table checks
 * take values the caller has already loaded, and run separately from validate.
 */
package com.talnetor

object CloudLeagueTeamLineupContract {

    const val MAX_PAIRINGS_PER_FIXTURE = 32
    private val playerIdPattern = Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$")
    private val teamIdPattern = Regex("^BHT-[A-Z]{2}-[A-Z0-9]{8}$")

    fun validate(selection: CloudLeagueTeamLineupSelection): String? {
        // Ids are trimmed and uppercased first, so lowercase input still matches the patterns and
        // the equality checks ignore case. The table check here only rejects a blank name.
        val home = selection.homeTeamId.trim().uppercase()
        val away = selection.awayTeamId.trim().uppercase()
        val homePlayer = selection.homePlayerId.trim().uppercase()
        val awayPlayer = selection.awayPlayerId.trim().uppercase()
        return when {
            selection.fixtureId.trim().isBlank() -> "TEAM LINEUP FIXTURE ID IS REQUIRED"
            selection.pairingNumber !in 1..MAX_PAIRINGS_PER_FIXTURE -> "PAIRING NUMBER MUST BE BETWEEN 1 AND $MAX_PAIRINGS_PER_FIXTURE"
            !teamIdPattern.matches(home) || !teamIdPattern.matches(away) -> "TEAM LINEUP REQUIRES TWO PERMANENT BHT TEAM IDS"
            home == away -> "A TEAM CANNOT PLAY ITSELF"
            !playerIdPattern.matches(homePlayer) || !playerIdPattern.matches(awayPlayer) -> "TEAM LINEUP REQUIRES TWO PERMANENT BHL PLAYER IDS"
            homePlayer == awayPlayer -> "A PLAYER CANNOT PLAY THEMSELVES"
            selection.tableName.trim().isBlank() -> "TEAM LINEUP REQUIRES A TABLE"
            else -> null
        }
    }

    /**
     * The pairing is zero-padded to two digits before the id goes to safeDocumentId. For example,
     * fixture " FX1 " with pairing 3 gives "FX1--PAIR-03", while pairing 12 gives "FX1--PAIR-12".
     */
    fun childMatchId(fixtureId: String, pairingNumber: Int): String {
        return CloudLeagueContract.safeDocumentId(
            "${fixtureId.trim()}--PAIR-${pairingNumber.toString().padStart(2, '0')}"
        )
    }

    fun validateLeagueStatus(status: CloudLeagueStatus): String? {
        return when (status) {
            CloudLeagueStatus.ACTIVE, CloudLeagueStatus.PLAYOFFS -> null
            else -> "LEAGUE MUST BE ACTIVE OR IN PLAYOFFS"
        }
    }

    fun validateFixtureStatus(status: CloudLeagueFixtureStatus): String? {
        // With no else branch, every fixture status must be listed here, and only SCHEDULED and
        // LINEUP_OPEN are accepted.
        return when (status) {
            CloudLeagueFixtureStatus.SCHEDULED,
            CloudLeagueFixtureStatus.LINEUP_OPEN -> null
            CloudLeagueFixtureStatus.READY -> "TEAM LINEUP IS ALREADY READY"
            CloudLeagueFixtureStatus.COMPLETE -> "TEAM NIGHT IS ALREADY COMPLETE"
            CloudLeagueFixtureStatus.CANCELLED -> "CANCELLED TEAM NIGHT CANNOT ACCEPT A LINEUP"
            CloudLeagueFixtureStatus.DRAFT -> "TEAM FIXTURE MUST BE SCHEDULED FIRST"
        }
    }

    fun validateTable(tableName: String, fixtureTables: List<String>): String? {
        val selected = tableName.trim()
        // Blank reserved entries are dropped and the match ignores case, so "table 2" matches a
        // reserved "Table 2".
        val available = fixtureTables.map { it.trim() }.filter { it.isNotBlank() }
        return when {
            selected.isBlank() -> "TEAM LINEUP REQUIRES A TABLE"
            available.isEmpty() -> "TEAM FIXTURE HAS NO RESERVED TABLES"
            available.none { it.equals(selected, ignoreCase = true) } -> "SELECT A TABLE RESERVED FOR THIS TEAM NIGHT"
            else -> null
        }
    }
}
