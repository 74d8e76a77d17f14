/*
 * Assigns one slot of a match a participant, which may be null.
 */
package com.talnetor

data class CloudTournamentCorrectionSlotChange(
    val matchId: String,
    val slot: CloudTournamentMatchSlot,
    val participant: CloudBracketParticipant?
)
