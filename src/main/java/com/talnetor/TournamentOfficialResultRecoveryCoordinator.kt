/*
 * Guards a retry of official result processing for a single match. It trims both ids, and blank
 * ids or a match that is not COMPLETE are answered through the callback with a null receipt.
 * Otherwise the trimmed ids go to the processor. By default the processor builds a new
 * TournamentOfficialResultSyncClient for each call.
 */
package com.talnetor

class TournamentOfficialResultRecoveryCoordinator(
    private val processor: TournamentOfficialResultProcessor =
        TournamentOfficialResultProcessor { tournamentId, matchId, onComplete ->
            TournamentOfficialResultSyncClient().process(tournamentId, matchId, onComplete)
        }
) {
    fun retry(
        tournamentId: String,
        match: CloudTournamentMatch,
        onComplete: (TournamentOfficialResultSyncReceipt?, String?) -> Unit
    ) {
        val canonicalTournamentId = tournamentId.trim()
        val canonicalMatchId = match.matchId.trim()
        // The checks run on the trimmed ids, so an id made only of spaces counts as missing.
        if (canonicalTournamentId.isBlank() || canonicalMatchId.isBlank()) {
            onComplete(null, "TOURNAMENT AND MATCH ID ARE REQUIRED")
            return
        }
        if (match.status != CloudTournamentMatchStatus.COMPLETE) {
            onComplete(null, "ONLY A COMPLETE MATCH CAN RETRY PLAYER CREDIT")
            return
        }
        // The caller's callback is handed straight to the processor, and the coordinator adds no
        // handling of the result.
        processor.process(canonicalTournamentId, canonicalMatchId, onComplete)
    }
}
