/*
 * Holds the generated bracket: its sizes, ordered matches and final match id.
 */
package com.talnetor

data class CloudSingleEliminationBracketPlan(
    val entrantCount: Int,
    val bracketSize: Int,
    val roundCount: Int,
    val matches: List<CloudTournamentMatchInput>,
    val championshipMatchId: String
)
