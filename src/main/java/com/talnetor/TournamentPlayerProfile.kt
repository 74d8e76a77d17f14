/*
 * A saved player name paired with its starting chip count.
 */
package com.talnetor

internal data class TournamentPlayerProfile(
    val name: String,
    val startingChips: Int
)
