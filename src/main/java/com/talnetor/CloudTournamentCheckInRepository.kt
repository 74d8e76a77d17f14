/*
 * Marks one tournament entrant as checked in for a signed-in director and reports the outcome
 * through a callback. A null result means success, and a string is a message to show. checkIn runs
 * every check and write inside one Firestore transaction, then writes an audit record outside it
 * when the transaction succeeds. Failures go through friendlyMessage, which turns the exception
 * text into a fixed message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudTournamentCheckInRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    fun checkIn(tournamentId: String, entrantId: String, onComplete: (String?) -> Unit) {
        val user = auth.currentUser
        if (user == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val uid = user.uid

        // The entrant document id is passed through CloudTournamentContract.safeDocumentId. The
        // audit detail, however, stores entrantId exactly as it was given.
        val safeEntrantId = CloudTournamentContract.safeDocumentId(entrantId)
        val tournamentRef = database.collection(TOURNAMENTS).document(tournamentId)
        val entrantRef = tournamentRef.collection(ENTRANTS).document(safeEntrantId)

        // All reads happen before the writes, as Firestore transactions require. The checks run in
        // this order, so a non-director gets the access error before the status is even read.
        database.runTransaction { transaction ->
            val tournament = transaction.get(tournamentRef)
            if (!tournament.exists()) {
                throw IllegalStateException("TOURNAMENT NOT FOUND")
            }

            // A missing or non-list field gives an empty list, so no uid passes this check.
            // Elements that are not strings are dropped.
            val directorUids = (tournament.get("directorUids") as? List<*>).orEmpty().filterIsInstance<String>()
            if (uid !in directorUids) {
                throw IllegalStateException("TOURNAMENT DIRECTOR ACCESS REQUIRED")
            }

            val status = tournament.getString("status").orEmpty()
            if (status != "CHECK_IN") {
                throw IllegalStateException("ROSTER MUST BE LOCKED AND TOURNAMENT MUST BE IN CHECK-IN")
            }

            val entrant = transaction.get(entrantRef)
            if (!entrant.exists()) {
                throw IllegalStateException("ENTRANT NOT FOUND — REFRESH CHECK-IN")
            }

            // Only an explicit true counts as checked in. A missing or non-boolean field counts as
            // not checked in.
            val alreadyCheckedIn = entrant.getBoolean("checkedIn") == true

            if (alreadyCheckedIn) {
                throw IllegalStateException("PLAYER IS ALREADY CHECKED IN")
            }

            transaction.update(
                entrantRef,
                mapOf(
                    "checkedIn" to true,
                    "actorUid" to uid,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
            // The tournament's updatedAt is set in the same transaction, so it commits together
            // with the entrant change.
            transaction.update(
                tournamentRef,
                mapOf("updatedAt" to FieldValue.serverTimestamp()),
            )
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The audit write is not awaited and its result is ignored. onComplete(null) runs
                // whether or not the audit write succeeds.
                appendAudit(tournamentId, uid, entrantId)
                onComplete(null)
            } else {
                onComplete(friendlyMessage(task.exception))
            }
        }
    }

    private fun appendAudit(tournamentId: String, actorUid: String, entrantId: String) {
        database.collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(AUDIT)
            .document()
            .set(
                mapOf(
                    "action" to "PLAYER_CHECKED_IN",
                    "detail" to entrantId.take(120),
                    "actorUid" to actorUid,
                    "createdAt" to FieldValue.serverTimestamp(),
                ),
            )
    }

    /**
     * The branches are tried in order against the message text. TOURNAMENT NOT FOUND and any text
     * that matches no branch fall through to the last branch, which cuts it to 160 characters and
     * uppercases it. For example, text containing Network becomes the connection hint, and a null
     * error gives PLAYER CHECK-IN FAILED.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val raw = error?.localizedMessage.orEmpty()
        return when {
            raw.uppercase(Locale.ROOT).contains("ROSTER MUST BE LOCKED") ->
                "LOCK THE ROSTER & START CHECK-IN FIRST"
            raw.uppercase(Locale.ROOT).contains("ALREADY CHECKED IN") ->
                "PLAYER IS ALREADY CHECKED IN"
            raw.uppercase(Locale.ROOT).contains("ENTRANT NOT FOUND") ->
                "ENTRANT NOT FOUND — REFRESH CHECK-IN"
            raw.lowercase(Locale.ROOT).contains("permission") ->
                "TOURNAMENT DIRECTOR ACCESS REQUIRED"
            raw.lowercase(Locale.ROOT).contains("network") ->
                "CHECK YOUR INTERNET CONNECTION"
            raw.isBlank() -> "PLAYER CHECK-IN FAILED"
            else -> raw.take(160).uppercase(Locale.ROOT)
        }
    }

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val ENTRANTS = "entrants"
        const val AUDIT = "audit"
    }
}
