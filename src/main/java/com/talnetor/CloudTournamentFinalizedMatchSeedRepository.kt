/*
 * Reads one match document under a tournament from Firestore, validates it, and hands it to the
 * seed repository. resolve requires a signed-in user and non-blank ids before reading
 * tournaments/{id}/matches/{safe match id}. Each early exit calls onComplete once, with a null
 * seed and an uppercase message. matchFrom maps the snapshot to CloudTournamentMatch, and only a
 * COMPLETE match reaches the delegate, which receives the same callback.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Resolves a finalized cloud tournament match into the local match-capsule official-result boundary.
 *
 * This repository only proves a committed complete match and delegates participant-source
 * resolution to CloudTournamentMatchCapsuleSeedRepository.
 */
class CloudTournamentFinalizedMatchSeedRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Built on the same Firestore instance, so both lookups read one database.
     */
    private val seedRepository: CloudTournamentMatchCapsuleSeedRepository =
        CloudTournamentMatchCapsuleSeedRepository(database)

    fun resolve(
        tournamentId: String,
        matchId: String,
        onComplete: (MatchCapsuleOfficialResultSeed?, String?) -> Unit
    ) {
        if (auth.currentUser == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        // A whitespace-only id such as "  " counts as blank and stops here.
        if (tournamentId.isBlank() || matchId.isBlank()) {
            onComplete(null, "TOURNAMENT AND MATCH ID ARE REQUIRED")
            return
        }

        // The tournament id is trimmed, while the match id goes through
        // CloudTournamentContract.safeDocumentId instead.
        database.collection(TOURNAMENTS)
            .document(tournamentId.trim())
            .collection(MATCHES)
            .document(CloudTournamentContract.safeDocumentId(matchId))
            .get()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // Cut to 160 characters before uppercasing, to match the fixed messages.
                    val message = task.exception?.localizedMessage?.take(160)?.uppercase()
                        ?: "FINALIZED MATCH LOOKUP FAILED"
                    onComplete(null, message)
                    return@addOnCompleteListener
                }

                val snapshot = task.result
                if (!snapshot.exists()) {
                    onComplete(null, "FINALIZED MATCH NOT FOUND")
                    return@addOnCompleteListener
                }

                // Null means raceTo was missing, since every other field has a default.
                val match = snapshot.matchFrom()
                if (match == null) {
                    onComplete(null, "FINALIZED MATCH DATA IS INCOMPLETE")
                    return@addOnCompleteListener
                }
                // A missing or unrecognised status maps to WAITING in matchFrom, so it is rejected
                // here as well.
                if (match.status != CloudTournamentMatchStatus.COMPLETE) {
                    onComplete(null, "MATCH CAPSULE SEED REQUIRES A COMMITTED COMPLETE MATCH")
                    return@addOnCompleteListener
                }

                seedRepository.resolve(tournamentId.trim(), match, onComplete)
            }
    }

    private fun DocumentSnapshot.matchFrom(): CloudTournamentMatch? {
        // raceTo is the only required field; the match id falls back to the document id and
        // missing scores fall back to 0.
        val raceTo = getLong("raceTo")?.toInt() ?: return null
        return CloudTournamentMatch(
            matchId = getString("matchId") ?: id,
            roundLabel = getString("roundLabel").orEmpty(),
            bracketSide = getString("bracketSide").orEmpty(),
            playerOneEntrantId = getString("playerOneEntrantId"),
            playerTwoEntrantId = getString("playerTwoEntrantId"),
            playerOneName = getString("playerOneName").orEmpty(),
            playerTwoName = getString("playerTwoName").orEmpty(),
            playerOneScore = getLong("playerOneScore")?.toInt() ?: 0,
            playerTwoScore = getLong("playerTwoScore")?.toInt() ?: 0,
            raceTo = raceTo,
            tableName = getString("tableName").orEmpty(),
            status = enumValue(
                getString("status"),
                CloudTournamentMatchStatus.WAITING
            ),
            winnerToMatchId = getString("winnerToMatchId"),
            winnerToSlot = getString("winnerToSlot").matchSlotOrNull(),
            loserToMatchId = getString("loserToMatchId"),
            loserToSlot = getString("loserToSlot").matchSlotOrNull(),
            resetToMatchId = getString("resetToMatchId"),
            resetIfWinnerSlot = getString("resetIfWinnerSlot").matchSlotOrNull()
        )
    }

    /**
     * enumValueOf is case-sensitive and throws on unknown names; runCatching turns that into the
     * fallback, so "complete" yields WAITING.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T =
        value?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback

    /**
     * Same lenient parse without a fallback, so a missing or unknown slot stays null.
     */
    private fun String?.matchSlotOrNull(): CloudTournamentMatchSlot? =
        this?.let { runCatching { CloudTournamentMatchSlot.valueOf(it) }.getOrNull() }

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
    }
}
