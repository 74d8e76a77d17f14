/*
 * Entrant input needing only id and name; other fields default to null or false.
 */
package com.talnetor

data class CloudTournamentEntrantInput(
    val entrantId: String,
    val displayName: String,
    val playerId: String? = null,
    val teamId: String? = null,
    val seed: Int? = null,
    val checkedIn: Boolean = false,
)
