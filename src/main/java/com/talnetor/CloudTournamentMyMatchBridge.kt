/*
 * Converts tournament match data into My Matches values: a filtered player ID, a one-to-one status
 * mapping and an assignment ID.
 */
package com.talnetor

/**
 * Maps tournament matches onto My Matches assignments.
 *
 * Only production player IDs (the "BHL-" prefix, at least ten characters) are accepted.
 */
internal object CloudTournamentMyMatchBridge {

    fun productionPlayerId(raw: String?): String? {
        val candidate = raw.orEmpty().trim()
        return when {
            // The prefix check ignores case, and the trimmed text comes back unchanged, so
            // "bhl-abc1234" (11 characters) stays lowercase. Null or blank input gives null.
            !candidate.startsWith("BHL-", ignoreCase = true) -> null
            candidate.length < "BHL-TEST12".length -> null
            else -> candidate
        }
    }

    fun assignmentStatus(status: CloudTournamentMatchStatus): CloudMatchAssignmentStatus =
        when (status) {
            CloudTournamentMatchStatus.WAITING -> CloudMatchAssignmentStatus.WAITING
            CloudTournamentMatchStatus.READY -> CloudMatchAssignmentStatus.READY
            CloudTournamentMatchStatus.LIVE -> CloudMatchAssignmentStatus.LIVE
            CloudTournamentMatchStatus.PAUSED -> CloudMatchAssignmentStatus.PAUSED
            CloudTournamentMatchStatus.COMPLETE -> CloudMatchAssignmentStatus.COMPLETE
        }

    fun assignmentId(tournamentId: String, matchId: String): String =
        CloudMyMatchContract.safeAssignmentId(tournamentId, matchId)
}
