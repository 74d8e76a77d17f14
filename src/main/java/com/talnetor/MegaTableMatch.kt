/*
 * One event match: both players, a nullable table number and its assignment status.
 */
package com.talnetor

data class MegaTableMatch(
    val id: String,
    val eventId: String,
    val playerOne: String,
    val playerTwo: String,
    val tableNumber: Int?,
    val status: MegaMatchAssignmentStatus
)
