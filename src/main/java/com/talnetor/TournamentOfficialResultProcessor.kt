/*
 * Callback contract that processes one match's official result and reports a nullable receipt and
 * a nullable error.
 */
package com.talnetor

fun interface TournamentOfficialResultProcessor {
    fun process(
        tournamentId: String,
        matchId: String,
        onComplete: (TournamentOfficialResultSyncReceipt?, String?) -> Unit
    )
}
