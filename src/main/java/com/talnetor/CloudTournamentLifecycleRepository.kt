/*
 * Moves a Firestore tournament document through its lifecycle statuses for the signed-in director,
 * and locks the roster by writing entrant seeds before opening check-in. Both public methods
 * follow the same path. They reject what can be checked locally through the callback, then run a
 * transaction that re-reads the tournament, requires the caller's uid in directorUids and a stored
 * status matching what the caller expects, and only then writes. After a commit an audit record is
 * appended outside the transaction. The callback gets null on success or a short uppercase
 * message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom

class CloudTournamentLifecycleRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * The caller passes the status it last saw. The write succeeds only if the stored status still
     * equals it, so two devices cannot both apply the same step.
     */
    fun advance(
        tournamentId: String,
        expectedStatus: CloudTournamentStatus,
        targetStatus: CloudTournamentStatus,
        onComplete: (String?) -> Unit
    ) {
        // The transition is validated before the sign-in check, so an invalid pair is reported
        // even when signed out.
        if (!CloudTournamentLifecycleContract.canAdvance(expectedStatus, targetStatus)) {
            onComplete("INVALID TOURNAMENT STATUS TRANSITION")
            return
        }
        val user = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val tournamentRef = database
            .collection(TOURNAMENTS)
            .document(tournamentId)

        // Any exception thrown in this block aborts the transaction without writing, and its
        // message reaches friendlyMessage through result.exception.
        database.runTransaction { transaction ->
            val tournament = transaction.get(tournamentRef)
            if (!tournament.exists()) {
                throw IllegalStateException("TOURNAMENT NOT FOUND")
            }
            // A missing or non-list directorUids field becomes an empty list, so no user passes
            // the director check.
            val directors = tournament.get("directorUids")
                as? List<*> ?: emptyList<Any>()
            if (user.uid !in directors.filterIsInstance<String>()) {
                throw IllegalStateException("TOURNAMENT DIRECTOR ACCESS REQUIRED")
            }
            // A missing status or one that names no enum constant is treated the same way, as an
            // invalid status.
            val storedStatus = tournament.getString("status")
                ?.let { stored ->
                    runCatching { CloudTournamentStatus.valueOf(stored) }.getOrNull()
                }
                ?: throw IllegalStateException("TOURNAMENT STATUS IS INVALID")
            if (storedStatus != expectedStatus) {
                throw IllegalStateException("TOURNAMENT STATUS CHANGED ON ANOTHER DEVICE — REFRESH")
            }

            transaction.update(
                tournamentRef,
                mapOf(
                    "status" to targetStatus.name,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
        }.addOnCompleteListener { result ->
            if (result.isSuccessful) {
                // The audit write is started only after the commit and is not awaited, so its
                // failure never changes what onComplete reports.
                appendAudit(
                    tournamentId = tournamentId,
                    actorUid = user.uid,
                    detail = "${expectedStatus.name} → ${targetStatus.name}"
                )
                onComplete(null)
            } else {
                onComplete(friendlyMessage(result.exception))
            }
        }
    }

    fun lockRosterWithPlacement(
        tournamentId: String,
        expectedEntrants: List<CloudTournamentEntrant>,
        placementMode: TournamentBracketPlacementMode,
        onComplete: (String?) -> Unit
    ) {
        val user = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        if (expectedEntrants.isEmpty()) {
            onComplete("TOURNAMENT ROSTER IS EMPTY")
            return
        }
        // The seed is drawn once, outside the transaction, so a retried transaction writes the
        // same placement and the same bracketDrawSeed.
        val randomSeed = if (placementMode == TournamentBracketPlacementMode.RANDOM_DRAW) {
            SecureRandom().nextLong()
        } else {
            null
        }
        // Seeds are computed before any network work; a placement error ends the call with its own
        // message.
        val seededEntrants = try {
            TournamentBracketPlacementContract.assignSeeds(
                entrants = expectedEntrants,
                mode = placementMode,
                randomSeed = randomSeed
            )
        } catch (error: Throwable) {
            onComplete(error.message ?: "BRACKET PLACEMENT FAILED")
            return
        }
        val tournamentRef = database
            .collection(TOURNAMENTS)
            .document(tournamentId)
        // Document references are keyed by entrantId and built from the sanitised id, so later
        // lookups use the entrant's raw id.
        val entrantRefs = seededEntrants.associate { entrant ->
            entrant.entrantId to tournamentRef
                .collection(ENTRANTS)
                .document(CloudTournamentContract.safeDocumentId(entrant.entrantId))
        }

        database.runTransaction { transaction ->
            val tournament = transaction.get(tournamentRef)
            if (!tournament.exists()) throw IllegalStateException("TOURNAMENT NOT FOUND")
            val directors = tournament.get("directorUids") as? List<*> ?: emptyList<Any>()
            if (user.uid !in directors.filterIsInstance<String>()) {
                throw IllegalStateException("TOURNAMENT DIRECTOR ACCESS REQUIRED")
            }
            val status = tournament.getString("status")?.let {
                runCatching { CloudTournamentStatus.valueOf(it) }.getOrNull()
            } ?: throw IllegalStateException("TOURNAMENT STATUS IS INVALID")
            if (status != CloudTournamentStatus.REGISTRATION_OPEN) {
                throw IllegalStateException("TOURNAMENT STATUS CHANGED ON ANOTHER DEVICE — REFRESH")
            }
            // A missing entrantCount reads as 0, which can never match because empty rosters were
            // rejected earlier.
            val count = tournament.getLong("entrantCount")?.toInt() ?: 0
            if (count != expectedEntrants.size) {
                throw IllegalStateException("ROSTER CHANGED ON ANOTHER DEVICE — REFRESH")
            }
            // Every entrant document is read before any write; a missing one means the roster changed.
            val rosterChanged = entrantRefs
                .mapValues { transaction.get(it.value) }
                .values
                .any { !it.exists() }
            if (rosterChanged) {
                throw IllegalStateException("ROSTER CHANGED ON ANOTHER DEVICE — REFRESH")
            }
            // requireNotNull throws if placement left an entrant without a seed; inside the
            // transaction that aborts every write.
            seededEntrants.forEach { entrant ->
                transaction.update(
                    entrantRefs.getValue(entrant.entrantId),
                    mapOf(
                        "seed" to requireNotNull(entrant.seed),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
            }
            // Locking moves the tournament straight to CHECK_IN and records the placement mode. A
            // random draw also stores its seed, so the draw can be reproduced.
            transaction.update(
                tournamentRef,
                buildMap<String, Any> {
                    put("status", "CHECK_IN")
                    put("bracketPlacementMode", placementMode.name)
                    put("bracketPlacementLocked", true)
                    put("updatedAt", FieldValue.serverTimestamp())
                    randomSeed?.let { put("bracketDrawSeed", it) }
                }
            )
        }.addOnCompleteListener { result ->
            if (result.isSuccessful) {
                // This audit record also uses the STATUS_ADVANCED action and differs only in its
                // detail text.
                appendAudit(
                    tournamentId = tournamentId,
                    actorUid = user.uid,
                    detail = "ROSTER LOCKED • ${placementMode.name} • ${seededEntrants.size} PLAYERS"
                )
                onComplete(null)
            } else {
                onComplete(friendlyMessage(result.exception))
            }
        }
    }

    /**
     * Writes to a new auto-id document in the tournament's audit subcollection, and does not
     * report completion.
     */
    private fun appendAudit(
        tournamentId: String,
        actorUid: String,
        detail: String
    ) {
        database
            .collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(AUDIT)
            .document()
            .set(
                mapOf(
                    "action" to "STATUS_ADVANCED",
                    "detail" to detail,
                    "actorUid" to actorUid,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
    }

    /**
     * The checks run in order, so a message containing both "status changed" and "permission" maps
     * to the refresh text. For example, "ROSTER CHANGED ON ANOTHER DEVICE — REFRESH" matches none
     * of the first three checks and passes through the last branch unchanged.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val raw = error?.localizedMessage.orEmpty()
        return when {
            raw.uppercase().contains("STATUS CHANGED") ->
                "TOURNAMENT STATUS CHANGED ON ANOTHER DEVICE — REFRESH"
            raw.lowercase().contains("permission") ->
                "TOURNAMENT DIRECTOR ACCESS REQUIRED"
            raw.lowercase().contains("network") ->
                "CHECK YOUR INTERNET CONNECTION"
            raw.isBlank() -> "TOURNAMENT STATUS UPDATE FAILED"
            else -> raw.take(160).uppercase()
        }
    }

    /**
     * Entrants and audit are subcollections under each tournament document.
     */
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val ENTRANTS = "entrants"
        const val AUDIT = "audit"
    }
}
