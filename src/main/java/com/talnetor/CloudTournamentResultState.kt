/*
 * Immutable state for one result load; by default it is loading, with no result and no error.
 */
package com.talnetor

data class CloudTournamentResultState(
    val result: CloudTournamentResult? = null,
    val loading: Boolean = true,
    val errorMessage: String? = null,
)
