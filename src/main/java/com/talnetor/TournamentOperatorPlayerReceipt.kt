/*
 * Carries a registered player's id, display name and integer seed.
 */
package com.talnetor

data class TournamentOperatorPlayerReceipt(
    val playerId: String,
    val displayName: String,
    val seed: Int
)
