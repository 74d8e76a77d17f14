/*
 * Start and completion times of a match in epoch milliseconds, null when unset.
 */
package com.talnetor

data class CloudTournamentMatchTimelineSnapshot(
    val startedAtMillis: Long?,
    val completedAtMillis: Long?,
)
