/*
 * Immutable view of a tournament day whose totals are recomputed on every access by summing its
 * events' counts.
 */
package com.talnetor

data class MegaTournamentSnapshot(
    val name: String,
    val venue: String,
    val dayLabel: String,
    val playerProfiles: Int,
    val checkedInPlayers: Int,
    val tablesOnline: Int,
    val directorStationsOnline: Int,
    val auditRecords: Int,
    val streamAuthorizationRequired: Boolean,
    val capacity: MegaTournamentCapacity,
    val events: List<MegaTournamentEvent>,
    val operationalAlerts: List<MegaTournamentAlert> = emptyList(),
) {
    val totalEntries: Int get() = events.sumOf { it.registeredEntries }
    val totalWaitlist: Int get() = events.sumOf { it.waitlistEntries }
    val activeMatches: Int get() = events.sumOf { it.activeMatches }
    val queuedMatches: Int get() = events.sumOf { it.queuedMatches }
    val completedMatches: Int get() = events.sumOf { it.completedMatches }
    val tablesInUse: Int get() = events.sumOf { it.assignedTables }
    /**
     * Clamped at zero: with 40 tables online and 45 assigned, this reports 0 rather than -5.
     */
    val openTables: Int get() = (tablesOnline - tablesInUse).coerceAtLeast(0)
    /**
     * Truncated and capped at 100, so 37 of 40 tables gives 92; zero tables online yields 0
     * instead of dividing by zero.
     */
    val tableUtilizationPercent: Int get() = if (tablesOnline == 0) 0 else ((tablesInUse * 100.0) / tablesOnline).toInt().coerceIn(0, 100)
    /**
     * Same rule for players: 250 checked in of 300 profiles gives 83.
     */
    val checkInPercent: Int get() = if (playerProfiles == 0) 0 else ((checkedInPlayers * 100.0) / playerProfiles).toInt().coerceIn(0, 100)
}
