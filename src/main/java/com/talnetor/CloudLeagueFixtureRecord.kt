/*
 * Holds one league fixture between two participants and finds, ignoring case, the stable id paired
 * by position with a table name.
 */
package com.talnetor

data class CloudLeagueFixtureRecord(
    val fixtureId: String,
    val seasonId: String,
    val divisionId: String,
    val weekNumber: Int,
    val homeParticipantId: String,
    val homeParticipantName: String,
    val awayParticipantId: String,
    val awayParticipantName: String,
    val scheduledAtMillis: Long?,
    val venueId: String?,
    val venueName: String?,
    val tableNames: List<String>,
    val status: CloudLeagueFixtureStatus,
    val tableIds: List<String> = emptyList(),
) {
    fun stableTableIdFor(tableName: String): String? {
        // Names and ids pair by index, so a length mismatch or an unknown name (index -1) yields
        // null.
        if (tableIds.size != tableNames.size) return null
        val index = tableNames.indexOfFirst { it.equals(tableName, ignoreCase = true) }
        return tableIds.getOrNull(index)?.takeIf { it.isNotBlank() }
    }
}
