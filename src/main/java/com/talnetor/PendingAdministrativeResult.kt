/*
 * Records an administrative result for one match, together with which slot lost it.
 */
package com.talnetor

internal data class PendingAdministrativeResult(
    val matchId: String,
    val type: CloudTournamentAdministrativeResultType,
    val losingSlot: CloudTournamentMatchSlot,
) {
    /**
     * The getter recomputes this on every read by passing losingSlot to the contract's loserSlot.
     */
    val winningSlot: CloudTournamentMatchSlot
        get() = CloudTournamentAdministrativeResultContract.loserSlot(losingSlot)
}
