/*
 * Holds a generated bracket: its round counts, ordered matches, and championship and reset IDs.
 */
package com.talnetor

data class CloudDoubleEliminationBracketPlan(
    val entrantCount: Int,
    val winnersRoundCount: Int,
    val losersRoundCount: Int,
    val matches: List<CloudTournamentMatchInput>,
    val championshipMatchId: String,
    val resetMatchId: String
)
