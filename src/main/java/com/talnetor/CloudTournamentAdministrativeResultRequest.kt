/*
 * Describes an administrative result: its kind, which slot wins, and an optional note.
 */
package com.talnetor

data class CloudTournamentAdministrativeResultRequest(
    val type: CloudTournamentAdministrativeResultType,
    val winnerSlot: CloudTournamentMatchSlot,
    val note: String = ""
)
