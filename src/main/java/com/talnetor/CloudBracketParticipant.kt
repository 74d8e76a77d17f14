/*
 * Carries an entrant's id, display name and the CloudTournamentMatchSlot it came from.
 */
package com.talnetor

data class CloudBracketParticipant(
    val entrantId: String,
    val displayName: String,
    val sourceSlot: CloudTournamentMatchSlot
)
