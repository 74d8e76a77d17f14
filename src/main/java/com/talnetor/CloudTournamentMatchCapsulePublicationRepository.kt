/*
 * Marks a completed tournament match as having its capsule published, then reports the stored
 * timeline and publication time to a callback. ensurePublishedAt checks sign-in and ids, then runs
 * a Firestore transaction that requires an existing COMPLETE match with a valid timeline before
 * stamping the publication field. After the transaction commits, it reads the document back from
 * the server and validates that snapshot. Each path calls onComplete with either a snapshot or a
 * message, never both.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import java.util.Locale

class CloudTournamentMatchCapsulePublicationRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    fun ensurePublishedAt(
        tournamentId: String,
        matchId: String,
        onComplete: (CloudTournamentMatchCapsulePublicationSnapshot?, String?) -> Unit,
    ) {
        // Rejects unauthenticated callers before any Firestore read or write is attempted.
        if (auth.currentUser == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        // The trimmed ids feed both the blank check and the document path, so an id of only spaces
        // is rejected rather than used.
        val canonicalTournamentId = tournamentId.trim()
        val canonicalMatchId = matchId.trim()
        if (canonicalTournamentId.isBlank() || canonicalMatchId.isBlank()) {
            onComplete(null, "TOURNAMENT AND MATCH ID ARE REQUIRED")
            return
        }

        val matchRef = matchReference(canonicalTournamentId, canonicalMatchId)
        database
            .runTransaction { transaction ->
                val stored = transaction.get(matchRef)
                // Throwing inside the transaction aborts it without writing, and the message
                // reaches the listener below as the task exception.
                if (!stored.exists()) error("MATCH NOT FOUND")
                // A missing or unrecognised status falls back to WAITING, so the check below
                // rejects it like any other non-COMPLETE match.
                val status = stored.getString("status")
                    ?.let { runCatching { CloudTournamentMatchStatus.valueOf(it) }.getOrNull() }
                    ?: CloudTournamentMatchStatus.WAITING
                check(status == CloudTournamentMatchStatus.COMPLETE) {
                    "MATCH CAPSULE PUBLICATION REQUIRES A COMPLETE MATCH"
                }
                val timeline = CloudTournamentMatchTimelineSnapshot(
                    startedAtMillis = stored.getTimestamp(STARTED_AT)?.toDate()?.time,
                    completedAtMillis = stored.getTimestamp(COMPLETED_AT)?.toDate()?.time,
                )
                // validateForMatchCapsule returns an error message or null; a message aborts the
                // transaction.
                CloudTournamentMatchTimeline.validateForMatchCapsule(timeline)?.let {
                    error(it)
                }
                // The field is written only while absent, so repeated calls keep the first
                // publication time.
                if (stored.getTimestamp(MATCH_CAPSULE_PUBLISHED_AT) == null) {
                    transaction.update(matchRef, MATCH_CAPSULE_PUBLISHED_AT, FieldValue.serverTimestamp())
                }
            }
            .addOnCompleteListener { transactionTask ->
                if (!transactionTask.isSuccessful) {
                    // Transaction failures, including the messages thrown above, are passed
                    // through friendlyMessage.
                    onComplete(null, transactionTask.exception.friendlyMessage())
                    return@addOnCompleteListener
                }
                // Read back from the server so the resolved publication timestamp is returned.
                matchRef
                    .get(Source.SERVER)
                    .addOnCompleteListener { readTask ->
                        if (!readTask.isSuccessful) {
                            onComplete(null, readTask.exception.friendlyMessage())
                            return@addOnCompleteListener
                        }
                        val stored = readTask.result
                        if (!stored.exists()) {
                            onComplete(null, "MATCH NOT FOUND")
                            return@addOnCompleteListener
                        }
                        val snapshot = CloudTournamentMatchCapsulePublicationSnapshot(
                            timeline = CloudTournamentMatchTimelineSnapshot(
                                startedAtMillis = stored.getTimestamp(STARTED_AT)?.toDate()?.time,
                                completedAtMillis = stored.getTimestamp(COMPLETED_AT)?.toDate()?.time,
                            ),
                            publishedAtMillis = stored.getTimestamp(MATCH_CAPSULE_PUBLISHED_AT)?.toDate()?.time,
                        )
                        // validate returns a message for an unacceptable snapshot or null when the
                        // snapshot can be returned.
                        CloudTournamentMatchCapsulePublication.validate(snapshot)?.let {
                            onComplete(null, it)
                        } ?: onComplete(snapshot, null)
                    }
            }
    }

    private fun matchReference(
        tournamentId: String,
        matchId: String,
    ): DocumentReference =
        database
            .collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(MATCHES)
            .document(CloudTournamentContract.safeDocumentId(matchId))

    /**
     * Maps a failure to a short uppercase message, checking network before permission and using a
     * fallback for a null or blank message. For example, "Missing or insufficient permissions"
     * becomes "CLOUD PERMISSION SETUP REQUIRED", and other text is cut to 160 characters and
     * uppercased.
     */
    private fun Throwable?.friendlyMessage(): String {
        val raw = this?.localizedMessage.orEmpty()
        return when {
            raw.lowercase(Locale.ROOT).contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            raw.lowercase(Locale.ROOT).contains("permission") -> "CLOUD PERMISSION SETUP REQUIRED"
            raw.isBlank() -> "MATCH CAPSULE PUBLICATION FAILED"
            else -> raw.take(160).uppercase(Locale.ROOT)
        }
    }

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        const val STARTED_AT = "startedAt"
        const val COMPLETED_AT = "completedAt"
        const val MATCH_CAPSULE_PUBLISHED_AT = "matchCapsulePublishedAt"
    }
}
