/*
 * Immutable record of one event's entry, waitlist, match and table counts, with its status and
 * next call, summed into snapshot totals.
 */
package com.talnetor

data class MegaTournamentEvent(
    val id: String,
    val name: String,
    val game: String,
    val format: String,
    val registeredEntries: Int,
    val checkedInEntries: Int,
    val waitlistEntries: Int,
    val activeMatches: Int,
    val queuedMatches: Int,
    val completedMatches: Int,
    val assignedTables: Int,
    val status: MegaEventStatus,
    val nextCall: String,
)
