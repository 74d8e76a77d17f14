/*
 * Saves an operator's verification details for one league match to Firestore, but only after
 * checking that the signed-in user may run that league. The input is validated locally first. Then
 * the league document is read, and the user's uid is compared against its owner and its director
 * list. Only after that is the match document updated. Every outcome reaches the caller through
 * one callback, which gets null on success and otherwise an uppercase message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudLeagueIntegrityRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    fun updateMatchVerification(
        leagueId: String,
        input: HutchMatchVerificationInput,
        onComplete: (String?) -> Unit,
    ) {
        // A non-null validation message ends the call before any sign-in check or network read
        // happens.
        HutchIntegrityContract.validateVerification(input)?.let {
            onComplete(it)
            return
        }

        // Denial messages from withOperatorAccess go straight to onComplete, so the caller sees
        // them as ordinary failures.
        withOperatorAccess(leagueId, onComplete) { leagueRef, actorUid ->
            val matchRef = leagueRef
                .collection(MATCHES)
                .document(CloudLeagueContract.safeDocumentId(input.matchId))

            // Only the listed fields are written, and Firestore fails an update if the match
            // document does not exist. Text values are trimmed, and both timestamps are set by the
            // server.
            matchRef.update(
                mapOf(
                    "verificationStatus" to input.status.name,
                    "streamUrl" to input.streamUrl.trim(),
                    "recordingReference" to input.recordingReference.trim(),
                    "operatorVerificationNote" to input.operatorNote.trim(),
                    "visionEvidenceReady" to input.visionEvidenceReady,
                    "verificationUpdatedByUid" to actorUid,
                    "verificationUpdatedAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).addOnCompleteListener { task ->
                task.exception?.let {
                    onComplete(friendlyMessage(it))
                    return@addOnCompleteListener
                }
                onComplete(if (task.isSuccessful) null else "MATCH VERIFICATION SAVE FAILED")
            }
        }
    }

    private fun withOperatorAccess(
        leagueId: String,
        onDenied: (String) -> Unit,
        onAuthorized: (DocumentReference, String) -> Unit,
    ) {
        val user = auth.currentUser
        if (user == null) {
            onDenied("SIGN IN REQUIRED")
            return
        }
        if (leagueId.isBlank()) {
            onDenied("LEAGUE ID IS REQUIRED")
            return
        }

        val leagueRef = database.collection(LEAGUES).document(leagueId)
        leagueRef.get().addOnCompleteListener { task ->
            if (!task.isSuccessful || !task.result.exists()) {
                // A failed read reports the exception's message, while a successful read that
                // finds no document reports LEAGUE NOT FOUND.
                onDenied(task.exception?.let(::friendlyMessage) ?: "LEAGUE NOT FOUND")
                return@addOnCompleteListener
            }

            val document = task.result
            val ownerUid = document.getString("ownerUid").orEmpty()
            // A missing or non-list directorUids field becomes an empty list, and any entries that
            // are not strings are dropped.
            val directorUids = (document.get("directorUids") as? List<*>).orEmpty()
                .filterIsInstance<String>()
            // The user passes as either the owner or a listed director; one of the two is enough.
            if (user.uid != ownerUid && !directorUids.contains(user.uid)) {
                onDenied("LEAGUE OPERATOR ACCESS REQUIRED")
                return@addOnCompleteListener
            }

            onAuthorized(leagueRef, user.uid)
        }
    }

    /**
     * For example, the message "permission denied" becomes "PERMISSION DENIED". Longer messages
     * are cut to 180 characters, and a null or blank message gives the fixed fallback text.
     */
    private fun friendlyMessage(error: Throwable): String =
        error.message
            ?.takeIf { it.isNotBlank() }
            ?.uppercase(Locale.ROOT)
            ?.take(180)
            ?: "HUTCH INTEGRITY CLOUD REQUEST FAILED"

    /**
     * These are Firestore collection names: matches are stored under each league document.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val MATCHES = "matches"
    }
}
