package com.talnetor

/**
 * One assigned match that may be played at a Smart Table, as resolveAssignedMatch compares it:
 * the table it is booked on, its two players, and whether it can still be played.
 */
data class BilliardHutchTableMatchCandidate(
    val matchIdentity: BilliardHutchMatchIdentity,
    val venueId: String,
    val tableId: String,
    val playerOneId: String,
    val playerTwoId: String,
    val playable: Boolean
)
