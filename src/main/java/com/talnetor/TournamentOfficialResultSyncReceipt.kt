/*
 * Holds a processed result's response fields; the client returns one only after its IDs, keys and
 * flags pass checks.
 */
package com.talnetor

data class TournamentOfficialResultSyncReceipt(
    val tournamentId: String,
    val matchId: String,
    val resultId: String,
    val matchKey: String,
    val winnerPlayerId: String,
    val idempotentReplay: Boolean,
    val bhrEvidenceProcessed: Boolean,
    val historyProcessed: Boolean,
    val passportProcessed: Boolean,
)
