/*
 * Immutable snapshot of a chip tournament's roster, waiting queue of player ids, table pairings,
 * counters and audit log.
 */
package com.talnetor

/**
 * Kotlin evaluates the venueTables default after configuredTables, so passing configuredTables = 5
 * builds five default tables.
 */
data class ChipTournamentState(
    val tournamentName: String = "Friday Night Chip Tournament",
    val startingChips: Int = 3,
    val configuredTables: Int = 2,
    val venueTables: List<TournamentTable> = createDefaultTournamentTables(configuredTables),
    val nextPlayerId: Int = 1,
    val players: List<ChipPlayer> = emptyList(),
    val queue: List<Int> = emptyList(),
    val tables: List<ChipTable> = emptyList(),
    val started: Boolean = false,
    val redrawCount: Int = 0,
    val resultCount: Int = 0,
    val lastRedrawResultCount: Int = -1,
    val auditLog: List<String> = emptyList()
)
