/*
 * Holds the two player names plus optional scores, race length, game and detail text.
 */
package com.talnetor

data class BilliardHutchScorebugState(
    val playerOne: String,
    val playerTwo: String,
    val playerOneScore: Int? = null,
    val playerTwoScore: Int? = null,
    val raceTo: Int? = null,
    val game: String = "",
    val detail: String = ""
)
