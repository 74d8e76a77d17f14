/*
 * Holds a list of match assignments plus loading, live and error flags, and picks the single match
 * to surface next; a fresh state starts loading with no matches.
 */
package com.talnetor

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

data class CloudMyMatchState(
    val matches: List<CloudMatchAssignment> = emptyList(),
    val loading: Boolean = true,
    val live: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Drops complete and cancelled matches, then ranks the rest LIVE, READY, PAUSED, WAITING, then
     * by earliest scheduledAtMillis, with a missing time sorting last as Long.MAX_VALUE; e.g.
     * READY at 900 beats WAITING at 100, and the result is null when nothing remains.
     */
    val nextMatch: CloudMatchAssignment?
        get() = matches
            .filterNot { it.status == CloudMatchAssignmentStatus.COMPLETE || it.status == CloudMatchAssignmentStatus.CANCELLED }
            .sortedWith(
                compareBy<CloudMatchAssignment> {
                    when (it.status) {
                        CloudMatchAssignmentStatus.LIVE -> 0
                        CloudMatchAssignmentStatus.READY -> 1
                        CloudMatchAssignmentStatus.PAUSED -> 2
                        CloudMatchAssignmentStatus.WAITING -> 3
                        CloudMatchAssignmentStatus.COMPLETE -> 4
                        CloudMatchAssignmentStatus.CANCELLED -> 5
                    }
                }.thenBy { it.scheduledAtMillis ?: Long.MAX_VALUE }
            )
            .firstOrNull()
}
