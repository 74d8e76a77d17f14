/*
 * Flags for which match timestamps to stamp; both default to false.
 */
package com.talnetor

data class CloudTournamentMatchTimelineWrite(
    val stampStartedAt: Boolean = false,
    val stampCompletedAt: Boolean = false,
)
