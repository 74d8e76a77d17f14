/*
 * Standings load state; defaults give no rows, not loading, and no error.
 */
package com.talnetor

data class CloudLeagueStandingsState(
    val rows: List<CloudLeagueStandingRow> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String? = null
)
