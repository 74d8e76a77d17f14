/*
 * Holds one cloud match assignment between two players, with its table, venue and schedule
 * details, and derives an opponent label and whether the table is identified by ids.
 */
package com.talnetor

data class CloudMatchAssignment(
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
    val venue: String,
    val roundLabel: String,
    val scheduledAtMillis: Long?,
    val status: CloudMatchAssignmentStatus,
    val updatedAtMillis: Long?,
    val venueId: String = "",
    val tableId: String = ""
) {
    /**
     * An id matching neither player yields both names, e.g. "Ann vs Bo"; if both player ids are
     * equal, the first branch wins.
     */
    fun opponentFor(playerId: String): String = when (playerId) {
        playerOneId -> playerTwoName
        playerTwoId -> playerOneName
        else -> "$playerOneName vs $playerTwoName"
    }

    /**
     * False when either id is blank, including the empty defaults.
     */
    val hasStableTableIdentity: Boolean
        get() = venueId.isNotBlank() && tableId.isNotBlank()
}
