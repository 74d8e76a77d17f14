/*
 * Rating input for one player and discipline; the three verified-match counts and the form delta
 * default to zero when omitted.
 */
package com.talnetor

data class BilliardHutchDisciplineRatingInput(
    val playerId: String,
    val disciplineCode: String,
    val rating: Int,
    val matchesPlayed: Int,
    val opponentVerifiedMatches: Int = 0,
    val directorCertifiedMatches: Int = 0,
    val visionVerifiedMatches: Int = 0,
    val recentFormDelta: Int = 0
)
