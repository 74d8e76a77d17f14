/*
 * Pairs a player match history record with a match capsule used for presentation.
 */
package com.talnetor

data class MatchCapsulePostMatchProjection(
    val historyRecord: PlayerMatchHistoryRecord,
    val presentation: BilliardHutchMatchCapsule
)
