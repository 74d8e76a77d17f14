/*
 * Holds one lineup player's id and the name shown for them.
 */
package com.talnetor

data class CloudLeagueLineupPlayer(
    val playerId: String,
    val displayName: String,
)
