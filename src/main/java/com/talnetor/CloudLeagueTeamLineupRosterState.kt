package com.talnetor

/**
 * Kotlin data contract for CloudLeagueTeamLineupRosterState.
 */
data class CloudLeagueTeamLineupRosterState(
    val homePlayers: List<CloudLeagueLineupPlayer> = emptyList(),
    val awayPlayers: List<CloudLeagueLineupPlayer> = emptyList(),
    val nextPairingNumber: Int? = null,
    val existingPairings: Int = 0,
    val loading: Boolean = false,
    val errorMessage: String? = null,
)
