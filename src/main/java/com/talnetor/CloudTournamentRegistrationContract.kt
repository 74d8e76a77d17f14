/*
 * Checks whether a player may join a tournament and picks their seed. evaluate runs its checks in
 * a fixed order and returns the first failure as a blocked result with an uppercase message. If
 * every check passes, it returns a ready result carrying the lowest free seed from
 * nextAvailableSeed.
 */
package com.talnetor

object CloudTournamentRegistrationContract {
    fun evaluate(
        tournament: CloudTournamentSummary?,
        entrants: List<CloudTournamentEntrant>,
        playerId: String,
    ): CloudTournamentRegistrationReadiness {
        if (tournament == null) return blocked("TOURNAMENT NOT LOADED")
        if (tournament.status != CloudTournamentStatus.REGISTRATION_OPEN) {
            return blocked("REGISTRATION MUST BE OPEN TO ADD PLAYERS")
        }
        if (playerId.isBlank()) return blocked("PLAYER ID IS REQUIRED")
        // The duplicate check runs before the capacity check, so a registered player in a full
        // tournament gets the duplicate message.
        if (entrants.any { it.playerId == playerId }) return blocked("PLAYER IS ALREADY REGISTERED")
        // Blocked once the entrant count reaches maxEntrants, for example 8 entrants when the
        // limit is 8.
        if (entrants.size >= tournament.maxEntrants) return blocked("TOURNAMENT IS FULL • ${tournament.maxEntrants}/${tournament.maxEntrants}")
        val nextSeed = nextAvailableSeed(entrants = entrants, maxEntrants = tournament.maxEntrants)
            ?: return blocked("NO OPEN SEED IS AVAILABLE")
        return CloudTournamentRegistrationReadiness(
            canRegister = true,
            nextSeed = nextSeed,
            message = "READY • SEED $nextSeed • ${entrants.size}/${tournament.maxEntrants} REGISTERED",
        )
    }

    fun nextAvailableSeed(entrants: List<CloudTournamentEntrant>, maxEntrants: Int): Int? {
        if (maxEntrants < 1) return null
        // Null seeds and seeds outside 1..maxEntrants are ignored, and duplicate seeds collapse in
        // the set.
        val used = entrants.mapNotNull { it.seed }.filter { it in 1..maxEntrants }.toSet()
        // For example, maxEntrants 4 with seeds 1, 2 and 4 gives 3, and all four seeds taken gives
        // null.
        return (1..maxEntrants).firstOrNull { it !in used }
    }

    private fun blocked(message: String): CloudTournamentRegistrationReadiness =
        CloudTournamentRegistrationReadiness(canRegister = false, nextSeed = null, message = message)
}
