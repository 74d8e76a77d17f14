/*
 * Immutable pairing of a schedule week number with its conflict message.
 */
package com.talnetor

data class LeagueScheduleConflict(
    val weekNumber: Int,
    val message: String
)
