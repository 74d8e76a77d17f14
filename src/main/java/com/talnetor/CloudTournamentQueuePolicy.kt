/*
 * Decides whether a match is ready to be queued.
 */
package com.talnetor

object CloudTournamentQueuePolicy {
    /**
     * True only for a WAITING match with both entrant ids non-blank and a blank table name.
     */
    fun isQueueReady(
        status: CloudTournamentMatchStatus,
        playerOneEntrantId: String?,
        playerTwoEntrantId: String?,
        tableName: String,
    ): Boolean = status == CloudTournamentMatchStatus.WAITING &&
        !playerOneEntrantId.isNullOrBlank() &&
        !playerTwoEntrantId.isNullOrBlank() &&
        tableName.isBlank()
}
