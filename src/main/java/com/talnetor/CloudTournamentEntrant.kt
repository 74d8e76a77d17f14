/*
 * Holds one tournament entrant; player, team and seed may be null.
 */
package com.talnetor

data class CloudTournamentEntrant(
    val entrantId: String,
    val displayName: String,
    val playerId: String?,
    val teamId: String?,
    val seed: Int?,
    val checkedIn: Boolean,
)
