/*
 * A list of tournaments with loading and error flags; the defaults mean loading, empty, with no
 * error.
 */
package com.talnetor

data class CloudDirectedTournamentState(val tournaments: List<CloudDirectedTournament> = emptyList(), val loading: Boolean = true, val errorMessage: String? = null)
