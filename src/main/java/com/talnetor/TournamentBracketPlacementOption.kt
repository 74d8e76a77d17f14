/*
 * Pairs a placement mode with its display label and description.
 */
package com.talnetor

data class TournamentBracketPlacementOption(
    val mode: TournamentBracketPlacementMode,
    val label: String,
    val description: String
)
