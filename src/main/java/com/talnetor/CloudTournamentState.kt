/*
 * Holds one tournament's summary, entrants and matches with loading, live and error flags. By
 * default it has empty lists and loading set to true.
 */
package com.talnetor

import kotlin.collections.emptyList

data class CloudTournamentState(
    val tournament: CloudTournamentSummary? = null,
    val entrants: List<CloudTournamentEntrant> = emptyList(),
    val matches: List<CloudTournamentMatch> = emptyList(),
    val loading: Boolean = true,
    val live: Boolean = false,
    val errorMessage: String? = null,
)
