/*
 * One player's ID, display name and score within a match.
 */
package com.talnetor

data class MatchCapsuleParticipant(
    val playerId: String,
    val displayName: String,
    val score: Int
)
