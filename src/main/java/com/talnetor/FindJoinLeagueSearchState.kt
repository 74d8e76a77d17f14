/*
 * Holds one league search result: found leagues, a loading flag, or error text.
 */
package com.talnetor

data class FindJoinLeagueSearchState(
    val leagues: List<CloudLeagueSummary> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String? = null,
)
