/*
 * Checks roster edits and locking, returning the message for the first rule that fails or null
 * when the action is allowed. Player IDs are compared trimmed and upper-cased, so " ab " matches
 * "AB".
 */
package com.talnetor

/**
 * Pure roster phase contract.
 */
object TeamRosterLockContract {
    const val MIN_LOCK_SIZE: Int = 5
    const val MAX_ROSTER_SIZE: Int = 7

    fun canAddPlayer(
        roster: List<String>,
        rosterLocked: Boolean,
        playerId: String
    ): String? {
        val clean = playerId.trim().uppercase()
        return when {
            rosterLocked -> "ROSTER IS LOCKED"
            clean.isBlank() -> "PLAYER ID IS REQUIRED"
            roster.map { it.trim().uppercase() }.contains(clean) -> "PLAYER IS ALREADY ON THIS ROSTER"
            // This runs after the duplicate check, so re-adding an existing player to a full
            // roster reports the duplicate. Size counts raw entries, not distinct IDs.
            roster.size >= MAX_ROSTER_SIZE -> "ROSTER ALREADY HAS $MAX_ROSTER_SIZE PLAYERS"
            else -> null
        }
    }

    fun canRemovePlayer(
        roster: List<String>,
        rosterLocked: Boolean,
        playerId: String,
        captainPlayerId: String
    ): String? {
        val clean = playerId.trim().uppercase()
        return when {
            rosterLocked -> "ROSTER IS LOCKED"
            clean == captainPlayerId.trim().uppercase() -> "TEAM CAPTAIN CANNOT BE REMOVED"
            !roster.map { it.trim().uppercase() }.contains(clean) -> "PLAYER IS NOT ON THIS ROSTER"
            else -> null
        }
    }

    fun canLockRoster(
        roster: List<String>,
        rosterLocked: Boolean
    ): String? =
        when {
            rosterLocked -> "ROSTER IS ALREADY LOCKED"
            // Counts distinct normalized IDs, so 6 entries that include two spellings of one
            // player count as 5 and can lock.
            roster.map { it.trim().uppercase() }.distinct().size !in MIN_LOCK_SIZE..MAX_ROSTER_SIZE ->
                "ROSTER NEEDS $MIN_LOCK_SIZE TO $MAX_ROSTER_SIZE PLAYERS TO LOCK"
            else -> null
        }
}
