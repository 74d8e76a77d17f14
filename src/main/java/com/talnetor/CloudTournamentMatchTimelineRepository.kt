/*
 * Records when a tournament match started and finished in Firestore, and reads those times back
 * for a match capsule. Both ensure methods share one transaction that writes a server timestamp
 * only when the field is still empty and the stored status allows it, so repeat calls keep the
 * first stamp. The read path needs a COMPLETE match and runs the two millisecond values through
 * CloudTournamentMatchTimeline validation. Each callback gets null on success or an uppercase
 * message, after the sign-in and blank-ID checks.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudTournamentMatchTimelineRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    fun ensureStartedAt(
        tournamentId: String,
        matchId: String,
        onComplete: (String?) -> Unit,
    ) {
        // The start time may be stamped while the match is LIVE or PAUSED, so a paused match that
        // was never stamped still gets a start time.
        ensureTimestamp(
            tournamentId = tournamentId,
            matchId = matchId,
            field = STARTED_AT,
            allowedStatuses = setOf(
                CloudTournamentMatchStatus.LIVE,
                CloudTournamentMatchStatus.PAUSED,
            ),
            invalidStatusMessage = "MATCH MUST BE LIVE BEFORE START TIME CAN BE RECORDED",
            onComplete = onComplete,
        )
    }

    fun ensureCompletedAt(
        tournamentId: String,
        matchId: String,
        onComplete: (String?) -> Unit,
    ) {
        ensureTimestamp(
            tournamentId = tournamentId,
            matchId = matchId,
            field = COMPLETED_AT,
            allowedStatuses = setOf(CloudTournamentMatchStatus.COMPLETE),
            invalidStatusMessage = "MATCH MUST BE COMPLETE BEFORE COMPLETION TIME CAN BE RECORDED",
            onComplete = onComplete,
        )
    }

    fun readForMatchCapsule(
        tournamentId: String,
        matchId: String,
        onComplete: (CloudTournamentMatchTimelineSnapshot?, String?) -> Unit,
    ) {
        // This check runs before trimming, so a user who is not signed in gets SIGN IN REQUIRED
        // even when the IDs are blank.
        if (auth.currentUser == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        val canonicalTournamentId = tournamentId.trim()
        val canonicalMatchId = matchId.trim()
        if (canonicalTournamentId.isBlank() || canonicalMatchId.isBlank()) {
            onComplete(null, "TOURNAMENT AND MATCH ID ARE REQUIRED")
            return
        }
        // This is a plain read, not a transaction, because nothing is written here.
        matchReference(canonicalTournamentId, canonicalMatchId).get().addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                onComplete(null, friendlyMessage(task.exception))
                return@addOnCompleteListener
            }
            val stored = task.result
            if (!stored.exists()) {
                onComplete(null, "MATCH NOT FOUND")
                return@addOnCompleteListener
            }
            // A missing or unknown status string falls back to WAITING, which then fails the
            // COMPLETE check below.
            val storedStatus = stored.getString("status")
                ?.let { value -> runCatching { CloudTournamentMatchStatus.valueOf(value) }.getOrNull() }
                ?: CloudTournamentMatchStatus.WAITING
            if (storedStatus != CloudTournamentMatchStatus.COMPLETE) {
                onComplete(null, "MATCH CAPSULE TIMELINE REQUIRES A COMPLETE MATCH")
                return@addOnCompleteListener
            }
            val snapshot = CloudTournamentMatchTimelineSnapshot(
                startedAtMillis = stored.getTimestamp(STARTED_AT)?.toDate()?.time,
                completedAtMillis = stored.getTimestamp(COMPLETED_AT)?.toDate()?.time,
            )
            // A non-null validation message rejects the snapshot. Only a null message delivers the
            // snapshot with no error.
            CloudTournamentMatchTimeline.validateForMatchCapsule(snapshot)?.let { errorMessage ->
                onComplete(null, errorMessage)
            } ?: onComplete(snapshot, null)
        }
    }

    private fun ensureTimestamp(
        tournamentId: String,
        matchId: String,
        field: String,
        allowedStatuses: Set<CloudTournamentMatchStatus>,
        invalidStatusMessage: String,
        onComplete: (String?) -> Unit,
    ) {
        if (auth.currentUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val canonicalTournamentId = tournamentId.trim()
        val canonicalMatchId = matchId.trim()
        if (canonicalTournamentId.isBlank() || canonicalMatchId.isBlank()) {
            onComplete("TOURNAMENT AND MATCH ID ARE REQUIRED")
            return
        }
        val matchRef = matchReference(canonicalTournamentId, canonicalMatchId)
        // Reading and updating inside one transaction stops two callers from both stamping the
        // field. Firestore reruns the block if the document changes underneath it.
        database.runTransaction { transaction ->
            val stored = transaction.get(matchRef)
            // Exceptions thrown here fail the task, so their message reaches onComplete through
            // friendlyMessage.
            if (!stored.exists()) throw IllegalStateException("MATCH NOT FOUND")
            // An existing stamp ends the transaction with no write and reports success, even if
            // the status no longer matches.
            if (stored.getTimestamp(field) != null) return@runTransaction
            val storedStatus = stored.getString("status")
                ?.let { value -> runCatching { CloudTournamentMatchStatus.valueOf(value) }.getOrNull() }
                ?: CloudTournamentMatchStatus.WAITING
            if (storedStatus !in allowedStatuses) throw IllegalStateException(invalidStatusMessage)
            // The time comes from the server, not from the device clock.
            transaction.update(matchRef, field, FieldValue.serverTimestamp())
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onComplete(null)
            } else {
                onComplete(friendlyMessage(task.exception))
            }
        }
    }

    /**
     * The tournament ID is used as given, while the match ID passes through
     * CloudTournamentContract.safeDocumentId.
     */
    private fun matchReference(tournamentId: String, matchId: String) =
        database.collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(MATCHES)
            .document(CloudTournamentContract.safeDocumentId(matchId))

    /**
     * The checks run in order, so network wins over permission: "permission denied over network"
     * gives CHECK YOUR INTERNET CONNECTION. Any other text is cut to 160 characters and
     * uppercased.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val raw = error?.localizedMessage.orEmpty()
        val normalized = raw.lowercase(Locale.ROOT)
        return when {
            normalized.contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            normalized.contains("permission") -> "CLOUD PERMISSION SETUP REQUIRED"
            raw.isBlank() -> "MATCH TIMELINE UPDATE FAILED"
            else -> raw.take(160).uppercase(Locale.ROOT)
        }
    }

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        const val STARTED_AT = "startedAt"
        const val COMPLETED_AT = "completedAt"
    }
}
