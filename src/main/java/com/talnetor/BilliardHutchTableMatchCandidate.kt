package com.talnetor

/**
 * A match assignment seen from a smart table: which match, at which venue table, between which
 * two players, and whether it can still be played.
 */
data class BilliardHutchTableMatchCandidate(
    val matchIdentity: BilliardHutchMatchIdentity,
    val venueId: String,
    val tableId: String,
    val playerOneId: String,
    val playerTwoId: String,
    val playable: Boolean
)
