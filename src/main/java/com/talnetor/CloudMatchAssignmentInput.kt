/*
 * Holds one match assignment's identifiers, players, race length, table and status as immutable
 * values, which CloudMyMatchContract.validate checks.
 */
package com.talnetor

/**
 * To pass validation, assignmentId must equal CloudMyMatchContract.expectedAssignmentId(source,
 * sourceId, matchId).
 */
data class CloudMatchAssignmentInput(
    val assignmentId: String,
    val source: CloudMatchAssignmentSource,
    val sourceId: String,
    val matchId: String,
    val playerOneId: String,
    val playerTwoId: String,
    val playerOneName: String,
    val playerTwoName: String,
    val game: String,
    val raceTo: Int,
    val tableName: String,
    val venue: String = "",
    val roundLabel: String = "",
    val scheduledAtMillis: Long? = null,
    val status: CloudMatchAssignmentStatus,
    val venueId: String = "",
    val tableId: String = ""
)
