package com.talnetor

/**
 * A My Match assignment seen from a Smart Table: where it is played, by whom, and whether it can
 * still be played (not COMPLETE and not CANCELLED).
 */
data class BilliardHutchTableMatchCandidate(
    val matchIdentity: BilliardHutchMatchIdentity,
    val venueId: String,
    val tableId: String,
    val playerOneId: String,
    val playerTwoId: String,
    val playable: Boolean
)
