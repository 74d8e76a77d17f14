/*
 * Routes a match save by its target status. A COMPLETE save finalizes the match capsule, then
 * stamps the completion time, then runs the official result processor. Any other status upserts
 * the match through the tournament repository, and LIVE or PAUSED also stamps the start time. Each
 * step starts only inside the previous step's callback, and each branch reports through a single
 * onComplete call. A finalization message starting with "MATCH FINALIZED •" counts as a warning
 * and lets the chain go on; any other finalization error ends it.
 */
package com.talnetor

/** Lifecycle `save-match` -> server-authored timeline -> finalize -> official-result chain. */
class CloudTournamentMatchLifecycleCoordinator(
    private val tournamentRepository: CloudTournamentRepository = CloudTournamentRepository(),
    private val finalizationCoordinator: CloudTournamentMatchCapsuleFinalizationCoordinator = CloudTournamentMatchCapsuleFinalizationCoordinator(),
    private val timelineRepository: CloudTournamentMatchTimelineRepository = CloudTournamentMatchTimelineRepository(),
    private val officialResultProcessor: TournamentOfficialResultProcessor = { tournamentIdValue, matchIdValue, callback ->
        TournamentOfficialResultSyncClient().process(tournamentIdValue, matchIdValue, callback)
    },
) {
    fun save(
        tournamentId: String,
        matchId: String,
        targetStatus: CloudTournamentMatchStatus,
        input: CloudTournamentMatchInput,
        onMatchCapsuleSeed: (MatchCapsuleOfficialResultSeed) -> Unit = {},
        onComplete: (CloudTournamentLifecycleSaveResult) -> Unit,
    ) {
        // The IDs are trimmed before the blank check and before every later call, so " m1 " and
        // "m1" address the same match.
        val trustedTournamentId = tournamentId.trim()
        val trustedMatchId = matchId.trim()
        if (trustedTournamentId.isBlank() || trustedMatchId.isBlank()) {
            onComplete(CloudTournamentLifecycleSaveResult("TOURNAMENT AND MATCH ID ARE REQUIRED"))
            return
        }

        if (targetStatus == CloudTournamentMatchStatus.COMPLETE) {
            // Completed matches are finalized into a Match Capsule before the official result sync runs.
            finalizationCoordinator.finalize(trustedTournamentId, input, onMatchCapsuleSeed) { finalizationError ->
                val competitiveError = finalizationError?.takeUnless(::isPostFinalizationWarning)
                val capsuleWarning = finalizationError?.takeIf(::isPostFinalizationWarning)
                if (competitiveError != null) {
                    onComplete(CloudTournamentLifecycleSaveResult(competitiveError = competitiveError))
                    return@finalize
                }
                // A timeline warning does not stop the sync; it is folded into the combined
                // warning below.
                timelineRepository.ensureCompletedAt(trustedTournamentId, trustedMatchId) { timelineWarning ->
                    officialResultProcessor.process(trustedTournamentId, trustedMatchId) { receipt, syncError ->
                        val syncWarning = syncError?.let { "OFFICIAL RESULT/BHR/HISTORY/PASSPORT RETRY NEEDED • $it" }
                            ?: if (receipt == null) "OFFICIAL RESULT/BHR/HISTORY/PASSPORT RETRY NEEDED • RECEIPT MISSING" else null
                        // A sync error or a null receipt both add a retry warning. The receipt's
                        // ids are still copied whenever the receipt exists, so a result can carry
                        // both ids and a warning.
                        onComplete(
                            CloudTournamentLifecycleSaveResult(
                                timelineWarning = combineWarnings(capsuleWarning, timelineWarning, syncWarning),
                                officialResultId = receipt?.resultId,
                                officialMatchKey = receipt?.matchKey,
                            ),
                        )
                    }
                }
            }
            return
        }

        // Statuses other than COMPLETE never run finalization or the official-result sync.
        tournamentRepository.upsertMatch(trustedTournamentId, input) { competitiveError ->
            if (competitiveError != null) {
                onComplete(CloudTournamentLifecycleSaveResult(competitiveError = competitiveError))
                return@upsertMatch
            }
            // PAUSED also calls ensureStartedAt. The warning it returns is the only field set on
            // the result.
            if (targetStatus == CloudTournamentMatchStatus.LIVE || targetStatus == CloudTournamentMatchStatus.PAUSED) {
                timelineRepository.ensureStartedAt(trustedTournamentId, trustedMatchId) { warning ->
                    onComplete(CloudTournamentLifecycleSaveResult(timelineWarning = warning))
                }
            } else {
                // WAITING and READY end here with an empty result after a successful upsert.
                onComplete(CloudTournamentLifecycleSaveResult())
            }
        }
    }

    private fun isPostFinalizationWarning(message: String): Boolean {
        // The match must be exact, including the bullet and the spaces around it.
        return message.startsWith("MATCH FINALIZED •")
    }

    // Nulls and blanks are dropped, duplicates are removed in first-seen order, and null is
    // returned when nothing is left. For example, (null, " A ", "A") gives "A", and ("x", "y")
    // gives "x • y".
    private fun combineWarnings(vararg values: String?): String? =
        values.mapNotNull { it?.trim()?.takeIf(String::isNotBlank) }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" • ")
}
