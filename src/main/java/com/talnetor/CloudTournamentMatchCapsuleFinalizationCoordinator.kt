/*
 * Finalizes a completed tournament match, then passes its official-result seed to a callback
 * supplied by the caller. The primary constructor takes two functional seams, and the secondary
 * one wires them to the Firestore repositories. finalize runs in order: status check, finalizer,
 * seed resolver, handoff. It reports null on success or an uppercase message otherwise.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudTournamentMatchCapsuleFinalizationCoordinator(
    private val finalizer: TournamentMatchFinalizer,
    private val seedResolver: FinalizedTournamentSeedResolver
) {
    /**
     * A new repository is built on each call.
     */
    constructor(
        auth: FirebaseAuth = FirebaseAuth.getInstance(),
        database: FirebaseFirestore = FirebaseFirestore.getInstance()
    ) : this(
        TournamentMatchFinalizer { tournamentId, input, onComplete ->
            CloudTournamentRepository(auth, database).upsertMatch(tournamentId, input, onComplete)
        },
        FinalizedTournamentSeedResolver { tournamentId, matchId, onComplete ->
            CloudTournamentFinalizedMatchSeedRepository(auth, database)
                .resolve(tournamentId, matchId, onComplete)
        }
    )

    fun finalize(
        tournamentId: String,
        input: CloudTournamentMatchInput,
        onMatchCapsuleSeed: (MatchCapsuleOfficialResultSeed) -> Unit,
        onComplete: (String?) -> Unit
    ) {
        // Non-complete results are rejected before anything is written.
        if (input.status != CloudTournamentMatchStatus.COMPLETE) {
            onComplete("MATCH CAPSULE FINALIZATION REQUIRES A COMPLETE RESULT")
            return
        }
        finalizer.finalize(tournamentId, input) { finalizeError ->
            if (finalizeError != null) {
                onComplete(finalizeError)
                return@finalize
            }
            // The seed is resolved only after finalization reported no error.
            seedResolver.resolve(tournamentId, input.matchId) { seed, seedError ->
                if (seedError != null || seed == null) {
                    // Finalization has already succeeded here. A null seed with no error uses the
                    // fallback text.
                    onComplete("MATCH FINALIZED • MATCH CAPSULE SEED RETRY NEEDED • ${seedError ?: "SEED WAS NOT CREATED"}")
                    return@resolve
                }
                // Exceptions from the consumer become a handoff-retry message, cut to 160
                // characters and uppercased; a blank cause uses the fallback text.
                runCatching { onMatchCapsuleSeed(seed) }
                    .onFailure { handoffError ->
                        onComplete(
                            "MATCH FINALIZED • MATCH CAPSULE HANDOFF RETRY NEEDED • " +
                                handoffError.localizedMessage.orEmpty()
                                    .ifBlank { "POST-FINALIZATION HANDOFF FAILED" }
                                    .take(160)
                                    .uppercase(Locale.ROOT)
                        )
                    }
                    .onSuccess {
                        onComplete(null)
                    }
            }
        }
    }
}
