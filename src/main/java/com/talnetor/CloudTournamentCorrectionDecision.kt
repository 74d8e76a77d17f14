/*
 * Outcome of a tournament correction: either a ready plan, or a message explaining the block.
 */
package com.talnetor

sealed class CloudTournamentCorrectionDecision {
    data class Ready(val plan: CloudTournamentCorrectionPlan) : CloudTournamentCorrectionDecision()
    data class Blocked(val message: String) : CloudTournamentCorrectionDecision()
}
