/*
 * Holds one bracket placement: the participant, the target match and slot they go into, and the
 * kind of advance.
 */
package com.talnetor

data class CloudBracketPlacement(
    val targetMatchId: String,
    val targetSlot: CloudTournamentMatchSlot,
    val participant: CloudBracketParticipant,
    val kind: CloudBracketAdvanceKind
)
