/*
 * Holds one match result with both participants, the winner's ID, the discipline, and an optional
 * table and schedule time.
 */
package com.talnetor

data class MatchCapsuleOfficialResultSeed(
    val matchSource: BilliardHutchMatchSource,
    val competitionId: String,
    val matchId: String,
    val playerOne: MatchCapsuleParticipant,
    val playerTwo: MatchCapsuleParticipant,
    val winnerPlayerId: String,
    val disciplineCode: String,
    val tableId: String? = null,
    val scheduledAtMillis: Long? = null
)
