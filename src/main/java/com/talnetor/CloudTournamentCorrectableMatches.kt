/*
 * Loading flag, fetched matches and an optional error message; it starts out loading with no
 * matches.
 */
package com.talnetor

data class CloudTournamentCorrectableMatches(
    val loading: Boolean = true,
    val matches: List<CloudTournamentMatch> = emptyList(),
    val errorMessage: String? = null
)
