/*
 * Immutable value holding a tournament's outcome: its status, the top finishers' entrant ids and
 * display names, the completing match and time, and the prize pool in cents with its payout
 * percentages.
 */
package com.talnetor

/**
 * Champion, runner-up and completion fields have no defaults and must be passed, even as null;
 * third and fourth place default to null, the prize pool to zero, payouts to an empty list.
 */
data class CloudTournamentResult(
    val tournamentId: String,
    val name: String,
    val venue: String,
    val city: String,
    val status: CloudTournamentStatus,
    val championEntrantId: String?,
    val championDisplayName: String?,
    val runnerUpEntrantId: String?,
    val runnerUpDisplayName: String?,
    val completionMatchId: String?,
    val completedAtMillis: Long?,
    val thirdPlaceEntrantId: String? = null,
    val thirdPlaceDisplayName: String? = null,
    val fourthPlaceEntrantId: String? = null,
    val fourthPlaceDisplayName: String? = null,
    val prizePoolCents: Long = 0L,
    val payoutPercentages: List<Int> = emptyList()
)
