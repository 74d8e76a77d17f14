/*
 * Defines the fixed one-way order of tournament statuses and decides whether the roster can be
 * locked. `nextStatus` gives the single allowed successor and `canAdvance` accepts only that step.
 * `evaluateRosterLock` runs ordered checks against a loaded state and returns the first failure
 * message, or a ready result.
 */
package com.talnetor

object CloudTournamentLifecycleContract {
    /**
     * The statuses form one straight chain, so no status can be skipped or undone.
     */
    fun nextStatus(current: CloudTournamentStatus): CloudTournamentStatus? = when (current) {
        CloudTournamentStatus.DRAFT -> CloudTournamentStatus.REGISTRATION_OPEN
        CloudTournamentStatus.REGISTRATION_OPEN -> CloudTournamentStatus.CHECK_IN
        CloudTournamentStatus.CHECK_IN -> CloudTournamentStatus.LIVE
        CloudTournamentStatus.LIVE -> CloudTournamentStatus.COMPLETE
        CloudTournamentStatus.COMPLETE -> CloudTournamentStatus.ARCHIVED
        CloudTournamentStatus.ARCHIVED -> null
    }

    /**
     * Moving to the same status or two steps ahead returns false, and ARCHIVED can never advance
     * because its successor is null.
     */
    fun canAdvance(current: CloudTournamentStatus, target: CloudTournamentStatus): Boolean {
        return nextStatus(current) == target
    }

    fun evaluateRosterLock(state: CloudTournamentState): CloudTournamentRosterLockReadiness {
        val tournament = state.tournament
            ?: return blocked("TOURNAMENT NOT FOUND")
        if (state.loading) return blocked("TOURNAMENT DATA IS STILL LOADING")
        state.errorMessage?.takeIf { it.isNotBlank() }?.let {
            return blocked(it)
        }
        // CHECK_IN comes just after registration, so here the roster is already locked and the
        // result reports that instead of an error.
        if (tournament.status == CloudTournamentStatus.CHECK_IN) {
            return CloudTournamentRosterLockReadiness(false, "ROSTER LOCKED • CHECK-IN IS OPEN")
        }
        if (tournament.status != CloudTournamentStatus.REGISTRATION_OPEN) {
            return blocked("ROSTER LOCK REQUIRES OPEN REGISTRATION")
        }
        val entrants = state.entrants
        if (entrants.size !in 2..64) {
            return blocked("FIRST EVENT FIELD MUST HAVE 2-64 PLAYERS")
        }
        if (entrants.map { it.entrantId }.distinct().size != entrants.size) {
            return blocked("EVERY ENTRANT MUST HAVE A UNIQUE ID")
        }
        // `mapNotNull` drops missing player IDs, so one null among 3 entrants leaves 2 IDs, and 2
        // != 3 blocks the lock just as a duplicate would.
        if (entrants.mapNotNull { it.playerId }.distinct().size != entrants.size) {
            return blocked("EVERY ENTRANT MUST HAVE A UNIQUE BILLIARDHUTCH PLAYER ID")
        }
        val seeds = entrants.mapNotNull { it.seed }
        if (seeds.size != entrants.size) {
            return blocked("EVERY ENTRANT MUST HAVE A SEED")
        }
        if (seeds.distinct().size != seeds.size) {
            return blocked("EVERY ENTRANT MUST HAVE A UNIQUE SEED")
        }
        // For 3 entrants the seeds 1, 2 and 4 are unique but sort to [1, 2, 4] rather than [1, 2,
        // 3], so they are rejected.
        if (seeds.sorted() != (1..entrants.size).toList()) {
            return blocked(
                "SEEDS MUST BE CONTIGUOUS FROM 1 TO ${entrants.size}"
            )
        }
        // Existing matches mean a bracket has already been built, so locking again is refused.
        if (state.matches.isNotEmpty()) {
            return blocked("TOURNAMENT ALREADY HAS MATCHES")
        }
        return CloudTournamentRosterLockReadiness(
            true,
            "READY TO LOCK • ${entrants.size} PLAYERS • REGISTRATION WILL CLOSE"
        )
    }

    private fun blocked(message: String): CloudTournamentRosterLockReadiness {
        return CloudTournamentRosterLockReadiness(false, message)
    }
}
