/*
 * Starts as loading with no requests; every delivered state clears loading.
 */
package com.talnetor

internal data class LeagueJoinRequestDirectorState(
    val requests: List<CloudCompetitionJoinRequest> = emptyList(),
    val loading: Boolean = true,
    val errorMessage: String? = null
)
