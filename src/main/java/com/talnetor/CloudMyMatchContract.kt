/*
 * Checks assignment fields in a fixed order and returns the first failing rule as an upper-case
 * message, or null when every rule passes. The expected assignment ID is rebuilt from source,
 * sourceId and matchId through the league or tournament contract, then compared with the trimmed
 * submitted ID.
 */
package com.talnetor

object CloudMyMatchContract {
    const val MAX_RACE_TO = 100
    private const val MAX_STABLE_ID_LENGTH = 120

    /**
     * Blank IDs are caught before the ID comparison, so an empty matchId gets its own message
     * instead of a mismatch.
     */
    fun validate(input: CloudMatchAssignmentInput): String? {
        if (input.assignmentId.trim().isBlank()) return "ASSIGNMENT ID IS REQUIRED"
        if (input.sourceId.trim().isBlank()) return "SOURCE ID IS REQUIRED"
        if (input.matchId.trim().isBlank()) return "MATCH ID IS REQUIRED"
        if (input.assignmentId.trim() != expectedAssignmentId(input.source, input.sourceId, input.matchId)) {
            return "ASSIGNMENT ID DOES NOT MATCH SOURCE AND MATCH"
        }
        if (input.playerOneId.trim().isBlank() || input.playerTwoId.trim().isBlank()) return "BOTH PLAYER IDS ARE REQUIRED"
        if (input.playerOneId == input.playerTwoId) return "A PLAYER CANNOT PLAY THEMSELVES"
        if (input.playerOneName.trim().length < 2 || input.playerTwoName.trim().length < 2) return "BOTH PLAYER NAMES ARE REQUIRED"
        if (input.raceTo !in 1..MAX_RACE_TO) return "RACE MUST BE BETWEEN 1 AND $MAX_RACE_TO"
        // The stable IDs must be both blank or both set: venueId "v1" with an empty tableId fails
        // here.
        if (input.venueId.isBlank() != input.tableId.isBlank()) return "STABLE VENUE AND TABLE IDS MUST BE PROVIDED TOGETHER"
        if (input.venueId.length > MAX_STABLE_ID_LENGTH || input.tableId.length > MAX_STABLE_ID_LENGTH) return "STABLE VENUE OR TABLE ID IS TOO LONG"
        return null
    }

    fun expectedAssignmentId(
        source: CloudMatchAssignmentSource,
        sourceId: String,
        matchId: String
    ): String {
        return when (source) {
            CloudMatchAssignmentSource.TOURNAMENT -> safeAssignmentId(sourceId, matchId)
            CloudMatchAssignmentSource.LEAGUE -> CloudLeagueContract.assignmentId(sourceId, matchId)
        }
    }

    /**
     * Joins the trimmed parts with a double underscore, so "t1" and " m2 " become
     * safeDocumentId("t1__m2").
     */
    fun safeAssignmentId(sourceId: String, matchId: String): String =
        CloudTournamentContract.safeDocumentId(sourceId.trim() + "__" + matchId.trim())
}
