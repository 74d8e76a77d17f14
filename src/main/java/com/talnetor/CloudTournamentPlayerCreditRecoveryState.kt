/*
 * Holds a match list, a loading flag that starts true, and an optional error message.
 */
package com.talnetor

data class CloudTournamentPlayerCreditRecoveryState(
    val matches: List<CloudTournamentMatch> = emptyList(),
    val loading: Boolean = true,
    val errorMessage: String? = null,
)
