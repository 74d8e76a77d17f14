package com.talnetor

/**
 * Kotlin data contract for CloudLeagueTeamLineupSelection.
 */
data class CloudLeagueTeamLineupSelection(
    val fixtureId: String,
    val pairingNumber: Int,
    val homeTeamId: String,
    val awayTeamId: String,
    val homePlayerId: String,
    val awayPlayerId: String,
    val tableName: String,
)
