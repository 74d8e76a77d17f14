/*
 * Immutable per-player, per-discipline rating snapshot with confidence, match count, established
 * flag and form delta.
 */
package com.talnetor

data class BilliardHutchDisciplineRating(
    val playerId: String,
    val disciplineCode: String,
    val rating: Int,
    val confidencePercent: Int,
    val matchesPlayed: Int,
    val established: Boolean,
    val recentFormDelta: Int
)
