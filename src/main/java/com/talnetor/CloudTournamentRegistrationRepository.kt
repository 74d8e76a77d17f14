/*
 * Registers a player as an entrant of a Firestore tournament and reports the outcome through a
 * callback: null on success, otherwise a short uppercase message. Local input checks run first. A
 * transaction then re-reads the tournament and checks director access, registration status,
 * capacity, seed range, duplicates and roster staleness before it writes the entrant document and
 * increments entrantCount. After a successful commit, a separate audit write follows.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class CloudTournamentRegistrationRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Early failures call onComplete synchronously before returning. Every later outcome arrives
     * asynchronously from the transaction listener.
     */
    fun registerNewEntrant(
        tournamentId: String,
        input: CloudTournamentEntrantInput,
        knownEntrantCount: Int,
        onComplete: (String?) -> Unit
    ) {
        // A non-null result from validateEntrant is treated as the error message and ends
        // registration.
        CloudTournamentContract.validateEntrant(input)?.let {
            onComplete(it)
            return
        }
        // onComplete returns Unit, so `return onComplete(...)` reports the error and leaves the
        // function in one step.
        val seed = input.seed ?: return onComplete("SEED IS REQUIRED")
        val user = auth.currentUser ?: return onComplete("SIGN IN REQUIRED")
        val tournamentRef = database.collection(TOURNAMENTS).document(tournamentId)
        // The entrant document id is derived from entrantId, so the duplicate check below is keyed
        // on that derived id.
        val entrantRef = tournamentRef.collection(ENTRANTS)
            .document(CloudTournamentContract.safeDocumentId(input.entrantId))
        // Firestore may rerun this block on contention. Each throw aborts it without writing, and
        // the failure reaches the completion listener.
        database.runTransaction { transaction ->
            val tournamentSnapshot = transaction.get(tournamentRef)
            if (!tournamentSnapshot.exists()) {
                throw IllegalStateException("TOURNAMENT NOT FOUND")
            }
            // A missing field becomes an empty list and non-string entries are dropped, so nobody
            // passes the director check.
            val directors = (tournamentSnapshot.get("directorUids") as? List<*> ?: emptyList<Any?>())
                .filterIsInstance<String>()
            if (!directors.contains(user.uid)) {
                throw IllegalStateException("TOURNAMENT DIRECTOR ACCESS REQUIRED")
            }
            val status = tournamentSnapshot.getString("status").orEmpty()
            if (status != "REGISTRATION_OPEN") {
                throw IllegalStateException("REGISTRATION MUST BE OPEN TO ADD PLAYERS")
            }
            // A missing maxEntrants reads as 0, which fails the 1..4096 range check.
            val cap = (tournamentSnapshot.getLong("maxEntrants") ?: 0L).toInt()
            if (cap !in 1..4096) {
                throw IllegalStateException("TOURNAMENT CAPACITY IS INVALID")
            }
            if (seed !in 1..cap) {
                throw IllegalStateException("SEED MUST BE BETWEEN 1 AND $cap")
            }
            if (knownEntrantCount !in 0..cap) {
                throw IllegalStateException("REFRESH THE TOURNAMENT ROSTER")
            }
            if (transaction.get(entrantRef).exists()) {
                throw IllegalStateException("PLAYER IS ALREADY REGISTERED")
            }
            val storedCount = (tournamentSnapshot.getLong("entrantCount") ?: 0L).toInt()
            // Example: stored 5 and caller-known 4 means someone else added a player, so this is
            // rejected instead of overwriting the count.
            if (storedCount > knownEntrantCount) {
                throw IllegalStateException("ROSTER CHANGED ON ANOTHER DEVICE — REFRESH AND TRY AGAIN")
            }
            // At this point storedCount ≤ knownEntrantCount, so the result equals
            // knownEntrantCount. With cap 8, a known count of 7 writes 8, and a known count of 8
            // reports full.
            val effectiveCount = maxOf(storedCount, knownEntrantCount)
            if (effectiveCount >= cap) {
                throw IllegalStateException("TOURNAMENT IS FULL • $cap/$cap")
            }
            val writes = hashMapOf<String, Any?>(
                "entrantId" to input.entrantId.trim(),
                "displayName" to input.displayName.trim(),
                "displayNameSearch" to input.displayName.trim().lowercase(),
                "checkedIn" to input.checkedIn,
                "seed" to seed,
                "actorUid" to user.uid,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Blank or null playerId and teamId are omitted rather than stored as empty values.
            input.playerId?.takeIf { it.isNotBlank() }?.let { writes["playerId"] = it }
            input.teamId?.takeIf { it.isNotBlank() }?.let { writes["teamId"] = it }
            transaction.set(entrantRef, writes, SetOptions.merge())
            transaction.update(
                tournamentRef,
                mapOf(
                    "entrantCount" to effectiveCount + 1,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The audit entry is written outside the transaction and its result is not
                // awaited, so success is reported regardless.
                appendAudit(
                    tournamentId,
                    user.uid,
                    "${input.displayName.trim()} REGISTERED • SEED $seed"
                )
                onComplete(null)
            } else {
                onComplete(friendlyMessage(task.exception))
            }
        }
    }

    private fun appendAudit(tournamentId: String, actorUid: String, detail: String) {
        database.collection(TOURNAMENTS).document(tournamentId)
            .collection(AUDIT).document().set(
                mapOf(
                    "action" to "ENTRANT_REGISTERED",
                    "detail" to detail.take(180),
                    "actorUid" to actorUid,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
    }

    /**
     * Matches case-insensitive substrings of the error text, and the first matching branch wins.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val raw = error?.localizedMessage.orEmpty()
        return when {
            raw.uppercase().contains("ROSTER CHANGED") ->
                "ROSTER CHANGED ON ANOTHER DEVICE — REFRESH AND TRY AGAIN"

            raw.uppercase().contains("ALREADY REGISTERED") ->
                "PLAYER IS ALREADY REGISTERED"

            raw.uppercase().contains("REGISTRATION MUST BE OPEN") ->
                "REGISTRATION MUST BE OPEN TO ADD PLAYERS"

            // Keeps the original text so the "cap/cap" figures survive, limited to 160 characters.
            raw.uppercase().contains("TOURNAMENT IS FULL") -> raw.uppercase().take(160)
            raw.lowercase().contains("permission") -> "TOURNAMENT DIRECTOR ACCESS REQUIRED"
            raw.lowercase().contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            // A null error or an empty message falls through to this generic text.
            raw.isBlank() -> "PLAYER REGISTRATION FAILED"
            else -> raw.take(160).uppercase()
        }
    }

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val ENTRANTS = "entrants"
        const val AUDIT = "audit"
    }
}
