/*
 * Carries a flag for whether the roster can be locked, plus an accompanying message.
 */
package com.talnetor

data class CloudTournamentRosterLockReadiness(
    val canLockRoster: Boolean,
    val message: String,
)
