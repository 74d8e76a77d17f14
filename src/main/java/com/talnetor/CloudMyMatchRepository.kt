/*
 * Reads and writes Firestore match assignments for the signed-in player and records
 * player-submitted match updates. observeMyMatches checks the Firebase user against the session,
 * then listens to matchAssignments documents whose playerIds contain the player's id and maps them
 * into CloudMatchAssignment values. upsertTournamentAssignment merges a trimmed payload into one
 * assignment document, and submitPlayerUpdate adds a new matchUpdates document after checking that
 * the player belongs to the match and that the action is allowed. Results come back through
 * callbacks, with a null message meaning success, and Firestore may call them later on its own
 * thread of delivery.
 */
package com.talnetor

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class CloudMyMatchRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Each early failure emits one error state and returns a no-op disposer, so callers can always
     * invoke the result; on success the listener stays active until the returned function is
     * called.
     */
    fun observeMyMatches(
        session: CloudAccountSession,
        onChanged: (CloudMyMatchState) -> Unit
    ): () -> Unit {
        val user = auth.currentUser
        // A session whose uid differs from the live Firebase user is treated as signed out.
        if (user == null || user.uid != session.uid) {
            onChanged(CloudMyMatchState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            return {}
        }
        if (!session.profileComplete || session.playerId.isNullOrBlank()) {
            onChanged(CloudMyMatchState(loading = false, errorMessage = "COMPLETE YOUR PLAYER PROFILE FIRST"))
            return {}
        }
        val playerId = session.playerId

        // The loading state is emitted before the listener delivers its first snapshot.
        onChanged(CloudMyMatchState(loading = true))
        val registration = database.collection(MATCH_ASSIGNMENTS)
            .whereArrayContains("playerIds", playerId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On a listener error only an error state is emitted, and the return skips
                    // processing the snapshot.
                    onChanged(
                        CloudMyMatchState(
                            loading = false,
                            errorMessage = error.friendlyMessage()
                        )
                    )
                    return@addSnapshotListener
                }
                // Documents missing a required field map to null and are dropped; sorting is
                // newest first, and a missing updatedAt counts as 0, so such documents go last.
                val assignments = snapshot?.documents.orEmpty()
                    .mapNotNull { document -> document.toCloudMatchAssignment() }
                    .sortedByDescending { it.updatedAtMillis ?: 0L }
                // Arguments are positional, so reordering CloudMyMatchState's constructor
                // parameters would change their meaning here.
                onChanged(
                    CloudMyMatchState(
                        assignments,
                        false,
                        true,
                        null
                    )
                )
            }
        return { registration.remove() }
    }

    /**
     * The checks run in this order: contract validation, TOURNAMENT source, then sign-in. The
     * first failure is reported and nothing is written.
     */
    fun upsertTournamentAssignment(
        input: CloudMatchAssignmentInput,
        onComplete: (String?) -> Unit
    ) {
        CloudMyMatchContract.validate(input)?.let {
            onComplete(it)
            return
        }
        if (input.source != CloudMatchAssignmentSource.TOURNAMENT) {
            onComplete("TOURNAMENT SOURCE REQUIRED")
            return
        }
        val actorUid = auth.currentUser?.uid
        if (actorUid == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }

        // playerIds holds both player ids, so the whereArrayContains query in observeMyMatches
        // finds the document for either player; tournamentId repeats sourceId.
        val payload = hashMapOf<String, Any>(
            "assignmentId" to input.assignmentId.trim(),
            "source" to input.source.name,
            "sourceId" to input.sourceId.trim(),
            "tournamentId" to input.sourceId.trim(),
            "matchId" to input.matchId.trim(),
            "playerIds" to listOf(input.playerOneId.trim(), input.playerTwoId.trim()),
            "playerOneId" to input.playerOneId.trim(),
            "playerTwoId" to input.playerTwoId.trim(),
            "playerOneName" to input.playerOneName.trim(),
            "playerTwoName" to input.playerTwoName.trim(),
            "game" to input.game.trim(),
            "raceTo" to input.raceTo,
            "tableName" to input.tableName.trim(),
            "venue" to input.venue.trim(),
            "roundLabel" to input.roundLabel.trim(),
            "status" to input.status.name,
            "actorUid" to actorUid,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // A null schedule leaves the key out, and with the merge write any stored value is kept
        // rather than cleared.
        input.scheduledAtMillis?.let { payload["scheduledAtMillis"] = it }
        payload.appendStableTableIdentity(input)

        // A merge set leaves fields that are absent from the payload untouched in an existing
        // document.
        database.collection(MATCH_ASSIGNMENTS)
            .document(CloudTournamentContract.safeDocumentId(input.assignmentId))
            .set(payload, SetOptions.merge())
            .addOnCompleteListener { task ->
                onComplete(task.exceptionMessage())
            }
    }

    fun submitPlayerUpdate(
        session: CloudAccountSession,
        assignment: CloudMatchAssignment,
        action: String,
        detail: String = "",
        onComplete: (String?) -> Unit
    ) {
        val user = auth.currentUser
        // Besides matching the Firebase user, the session must carry a non-blank playerId.
        if (user == null || user.uid != session.uid || session.playerId.isNullOrBlank()) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val playerId = session.playerId
        if (playerId != assignment.playerOneId && playerId != assignment.playerTwoId) {
            onComplete("THIS MATCH IS NOT ASSIGNED TO YOUR PLAYER ID")
            return
        }
        // Normalizes the action, e.g. " player_arrived! " becomes "PLAYER_ARRIVED" after trimming,
        // uppercasing and stripping the "!", capped at 40 characters.
        val cleanAction = action.trim()
            .uppercase()
            .replace(Regex("[^A-Z0-9_ -]"), "")
            .take(40)
        if (cleanAction.isBlank()) {
            onComplete("MATCH UPDATE ACTION IS REQUIRED")
            return
        }
        if (cleanAction !in ALLOWED_PLAYER_ACTIONS) {
            onComplete("MATCH UPDATE ACTION IS NOT ALLOWED")
            return
        }

        // add() creates an auto-id document, so each call appends a new update rather than
        // overwriting one; detail is capped at 180 characters.
        val payload = hashMapOf<String, Any>(
            "assignmentId" to assignment.assignmentId,
            "assignmentDocumentId" to CloudTournamentContract.safeDocumentId(assignment.assignmentId),
            "source" to assignment.source.name,
            "sourceId" to assignment.sourceId,
            "matchId" to assignment.matchId,
            "playerId" to playerId,
            "playerIds" to listOf(assignment.playerOneId, assignment.playerTwoId),
            "action" to cleanAction,
            "detail" to detail.trim().take(180),
            "actorUid" to user.uid,
            "createdAt" to FieldValue.serverTimestamp()
        )
        database.collection(MATCH_UPDATES)
            .add(payload)
            .addOnCompleteListener { task ->
                onComplete(task.exceptionMessage())
            }
    }

    /**
     * assignmentId falls back to the document id, and the six other identity and name strings are
     * required. Enums fall back to TOURNAMENT and WAITING, raceTo defaults to 0, and the remaining
     * text fields default to empty.
     */
    private fun DocumentSnapshot.toCloudMatchAssignment(): CloudMatchAssignment? {
        val assignmentId = getString("assignmentId") ?: this.id
        val sourceId = getString("sourceId") ?: return null
        val matchId = getString("matchId") ?: return null
        val playerOneId = getString("playerOneId") ?: return null
        val playerTwoId = getString("playerTwoId") ?: return null
        val playerOneName = getString("playerOneName") ?: return null
        val playerTwoName = getString("playerTwoName") ?: return null
        val source = enumValue(getString("source"), CloudMatchAssignmentSource.TOURNAMENT)
        val status = enumValue(getString("status"), CloudMatchAssignmentStatus.WAITING)
        return CloudMatchAssignment(
            assignmentId = assignmentId,
            source = source,
            sourceId = sourceId,
            matchId = matchId,
            playerOneId = playerOneId,
            playerTwoId = playerTwoId,
            playerOneName = playerOneName,
            playerTwoName = playerTwoName,
            game = getString("game").orEmpty(),
            raceTo = getLong("raceTo")?.toInt() ?: 0,
            tableName = getString("tableName").orEmpty(),
            venue = getString("venue").orEmpty(),
            roundLabel = getString("roundLabel").orEmpty(),
            scheduledAtMillis = getLong("scheduledAtMillis"),
            status = status,
            updatedAtMillis = getTimestamp("updatedAt")?.toDate()?.time,
            venueId = getString("venueId").orEmpty(),
            tableId = getString("tableId").orEmpty()
        )
    }

    /**
     * Venue and table ids are written only as a pair; if either is blank, neither is written.
     */
    private fun MutableMap<String, Any>.appendStableTableIdentity(assignment: CloudMatchAssignmentInput) {
        if (assignment.venueId.isBlank() || assignment.tableId.isBlank()) return
        put("venueId", assignment.venueId.trim())
        put("tableId", assignment.tableId.trim())
    }

    /**
     * Matching is by exact constant name, so null, unknown or differently cased text such as
     * "waiting" yields the fallback.
     */
    private fun <T : Enum<T>> enumValue(raw: String?, fallback: T): T =
        fallback.declaringJavaClass.enumConstants?.firstOrNull { it.name == raw } ?: fallback

    /**
     * Returns null when the task has no exception, which callers treat as success.
     */
    private fun Task<*>.exceptionMessage(): String? =
        exception?.let { error -> error.friendlyMessage() }

    /**
     * A null or blank message becomes the generic text; otherwise it is uppercased and cut to 180
     * characters.
     */
    private fun Throwable.friendlyMessage(): String =
        message
            ?.takeIf { it.isNotBlank() }
            ?.uppercase()
            ?.take(180)
            ?: "CLOUD REQUEST FAILED"

    private companion object {
        const val MATCH_ASSIGNMENTS = "matchAssignments"
        const val MATCH_UPDATES = "matchUpdates"

        /**
         * Only these two actions pass submitPlayerUpdate's check, which compares them after
         * normalization, so entries must already be uppercase and use only letters, digits,
         * underscores, spaces or hyphens.
         */
        val ALLOWED_PLAYER_ACTIONS = setOf(
            "PLAYER_ARRIVED",
            "DIRECTOR_REQUESTED"
        )
    }
}
