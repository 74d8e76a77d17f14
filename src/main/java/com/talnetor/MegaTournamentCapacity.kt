/*
 * Default upper limits that MegaTournamentEngine.validate compares snapshot totals against.
 */
package com.talnetor

data class MegaTournamentCapacity(
    val maxPlayerProfiles: Int = 4096,
    val maxConcurrentEvents: Int = 16,
    val maxTables: Int = 128,
    val maxDirectorStations: Int = 64,
    val maxAuditRecords: Int = 1_000_000
)
