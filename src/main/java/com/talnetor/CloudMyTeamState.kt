/*
 * Starts in loading with no team and no error.
 */
package com.talnetor

data class CloudMyTeamState(
    val team: GlobalLeagueTeam? = null,
    val loading: Boolean = true,
    val errorMessage: String? = null
)
