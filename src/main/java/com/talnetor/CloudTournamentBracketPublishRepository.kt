/*
 * Publishes a generated double-elimination bracket for one tournament to Firestore in resumable
 * chunks. The public entry point checks sign-in, generates the plan, prepares the opening wave and
 * then claims the tournament document in a transaction keyed by a build key. Depending on that
 * claim it reports an already-built bracket, checks that a fresh tournament has no matches yet, or
 * resumes. publishChunks then commits batches of match and table-reservation documents one after
 * another and keeps a written-match counter on the tournament document. A final update marks the
 * build READY, after which an audit entry is added and assignments for ready matches are
 * refreshed.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * Both dependencies default to the Firebase singletons; passing other instances points the
 * repository, and its assignment refresher, at them.
 */
class CloudTournamentBracketPublishRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Shares this repository's auth and database and is used only after the root document has been
     * marked READY.
     */
    private val assignmentRefresh = CloudTournamentAssignmentRefreshRepository(auth, database)

    /**
     * Every path ends in one onComplete call: (plan, null) on success, (null, message) on failure,
     * or (plan, message) when the bracket was built but the assignment refresh failed. onProgress
     * is called with the written count after each committed batch, or once as total/total for an
     * existing bracket.
     */
    fun publishPowerOfTwoDoubleElimination(
        tournamentId: String,
        entrants: List<CloudTournamentEntrant>,
        raceTo: Int,
        tableCount: Int,
        onProgress: (CloudTournamentBracketPublishProgress) -> Unit = {},
        onComplete: (CloudDoubleEliminationBracketPlan?, String?) -> Unit
    ) {
        val user = auth.currentUser
        if (user == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        // Any exception from the generator becomes an onComplete message instead of propagating,
        // with a fixed text when the exception has no message.
        val result = runCatching {
            CloudDoubleEliminationBracketGenerator.generate(entrants, raceTo, tableCount)
        }
        result.exceptionOrNull()
            ?.let { error ->
                onComplete(null, error.message ?: "BRACKET COULD NOT BE GENERATED")
                // Because let is inline, this return leaves publishPowerOfTwoDoubleElimination
                // itself, not just the lambda.
                return
            }
        val plan = result.getOrThrow()
        // The prepared list, not the plan, is what gets written; its size is the total stored in
        // the build fields and reported as progress.
        val prepared = CloudTournamentOpeningWavePlanner.prepare(plan, tableCount)
        // The claim compares this key with the stored one to decide whether the call may resume a
        // build or must be refused.
        val key = CloudTournamentBracketPublishContract.buildKey(entrants, raceTo, tableCount)
        val root = database.collection(TOURNAMENTS).document(tournamentId)
        // Claims the tournament for this build key; yields READY, RESUME or NEW.
        database.runTransaction { transaction ->
            val snapshot = transaction.get(root)
            // An exception thrown here aborts the transaction and reaches the listener as
            // task.exception, where friendlyMessage turns it into the onComplete text.
            if (!snapshot.exists()) throw IllegalStateException("TOURNAMENT NOT FOUND")
            // A missing or non-list directorUids field gives an empty list, so the caller is then
            // refused.
            val directors = snapshot.get("directorUids")
                ?.let { it as? List<*> }
                ?.filterIsInstance<String>()
                .orEmpty()
            if (directors.contains(user.uid).not()) {
                throw IllegalStateException(
                    "TOURNAMENT DIRECTOR ACCESS REQUIRED"
                )
            }
            val existingKey = snapshot.getString("bracketBuildKey").orEmpty()
            val status = snapshot.getString("bracketBuildState").orEmpty()
            // Worked cases: stored key equal and state READY gives READY with no write; stored key
            // blank gives NEW; stored key equal with any other state, such as BUILDING, gives
            // RESUME.
            if (status == STATE_READY && existingKey == key) {
                CLAIM_READY
            } else if (existingKey.isNotBlank() && existingKey != key) {
                throw IllegalStateException(
                    "A DIFFERENT BRACKET BUILD IS ALREADY ATTACHED TO THIS TOURNAMENT"
                )
            } else {
                // The written counter goes back to 0 even on resume, because publishChunks always
                // starts again at the first chunk.
                transaction.update(
                    root,
                    mapOf(
                        "bracketBuildKey" to key,
                        "bracketBuildState" to STATE_BUILDING,
                        "bracketBuildTotalMatches" to prepared.size,
                        "bracketBuildWrittenMatches" to 0,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                // The returned string becomes task.result in the listener below.
                if (existingKey == key) CLAIM_RESUME else CLAIM_NEW
            }
        }.addOnCompleteListener { task ->
            if (task.isSuccessful.not()) {
                onComplete(null, friendlyMessage(task.exception))
                return@addOnCompleteListener
            }
            // RESUME, and any other result, goes to publishing without the existing-match check,
            // since matches from an earlier partial run of the same key may already exist.
            when (task.result) {
                CLAIM_READY -> {
                    // Nothing is written here; progress is reported as complete so the caller's
                    // display is full.
                    onProgress(
                        CloudTournamentBracketPublishProgress(
                            prepared.size,
                            prepared.size
                        )
                    )
                    onComplete(plan, null)
                }

                CLAIM_NEW -> {
                    // One document is enough, because only whether any match exists matters.
                    root.collection(MATCHES).limit(1).get()
                        .addOnCompleteListener { existing ->
                            if (existing.isSuccessful.not()) {
                                // The new claim is released, so a retry is claimed as NEW and
                                // checks for existing matches again.
                                root.update(
                                    mapOf(
                                        "bracketBuildKey" to "",
                                        "updatedAt" to FieldValue.serverTimestamp()
                                    )
                                )
                                onComplete(
                                    null,
                                    existing.exception
                                        ?.let(::friendlyMessage)
                                        ?: "EXISTING MATCH CHECK FAILED"
                                )
                                return@addOnCompleteListener
                            }
                            // Matches from outside this build are present: the key is cleared and
                            // the state set to BLOCKED, so a later attempt is claimed as NEW and
                            // repeats this check.
                            if (existing.result.isEmpty.not()) {
                                root.update(
                                    mapOf(
                                        "bracketBuildKey" to "",
                                        "bracketBuildState" to STATE_BLOCKED,
                                        "updatedAt" to FieldValue.serverTimestamp()
                                    )
                                )
                                onComplete(
                                    null,
                                    "TOURNAMENT ALREADY HAS MATCHES — BRACKET BUILD REFUSED"
                                )
                                return@addOnCompleteListener
                            }
                            publishChunks(
                                tournamentId,
                                key,
                                plan,
                                prepared,
                                user.uid,
                                onProgress,
                                onComplete
                            )
                        }
                }

                else ->
                    publishChunks(
                        tournamentId,
                        key,
                        plan,
                        prepared,
                        user.uid,
                        onProgress,
                        onComplete
                    )
            }
        }
    }

    /**
     * Chunks are written strictly in sequence: each commit's listener starts the next chunk, so at
     * most one batch is pending. A failure stops the chain; a retry claims RESUME and rewrites
     * from chunk 0.
     */
    private fun publishChunks(
        tournamentId: String,
        buildKey: String,
        plan: CloudDoubleEliminationBracketPlan,
        prepared: List<CloudTournamentMatchInput>,
        actorUid: String,
        onProgress: (CloudTournamentBracketPublishProgress) -> Unit,
        onComplete: (CloudDoubleEliminationBracketPlan?, String?) -> Unit
    ) {
        val root = database.collection(TOURNAMENTS).document(tournamentId)
        val chunks = CloudTournamentBracketPublishContract.chunks(prepared)
        // index is the chunk position and alreadyWritten the running match count passed on from
        // the previous commit.
        fun publishChunk(index: Int, alreadyWritten: Int) {
            // Reached after the last chunk, or at once when there are no chunks.
            if (index >= chunks.size) {
                // Only READY matches are refreshed, the same ones that received table
                // reservations.
                val readyMatchIds = prepared
                    .filter { it.status == CloudTournamentMatchStatus.READY }
                    .map { it.matchId }
                // Writing the key together with READY is what lets a later call with identical
                // inputs return CLAIM_READY.
                root.update(
                    mapOf(
                        "bracketBuildKey" to buildKey,
                        "bracketBuildState" to STATE_READY,
                        "bracketBuildWrittenMatches" to prepared.size,
                        "matchCount" to prepared.size,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).addOnCompleteListener { rootTask ->
                    if (rootTask.isSuccessful.not()) {
                        onComplete(null, friendlyMessage(rootTask.exception))
                        return@addOnCompleteListener
                    }
                    // The audit write is not awaited, so its outcome never changes what onComplete
                    // receives.
                    appendAudit(
                        tournamentId,
                        actorUid,
                        "${prepared.size} MATCH DOUBLE-ELIMINATION BRACKET BUILT"
                    )
                    // A refresh failure still returns the plan, because the bracket itself is
                    // already stored.
                    assignmentRefresh.refreshMany(tournamentId, readyMatchIds) { assignmentError ->
                        if (assignmentError == null) {
                            onComplete(plan, null)
                        } else {
                            onComplete(
                                plan,
                                "BRACKET BUILT • OPENING MY MATCH REFRESH NEEDED • " +
                                    assignmentError
                            )
                        }
                    }
                }
                return
            }

            val chunk = chunks[index]
            val operations =
                CloudTournamentBracketPublishContract.writeOperationsForChunk(chunk)
            // Checked before this chunk's batch is built, so an oversized chunk stops the build
            // with none of its writes sent.
            if (operations > CloudTournamentBracketPublishContract.MAX_BATCH_WRITES) {
                onComplete(null, "BRACKET CHUNK EXCEEDED SAFE FIRESTORE WRITE LIMIT")
                return
            }
            // A chunk's match documents and reservations commit together or not at all.
            val batch = database.batch()
            chunk.forEach { input ->
                val matchRef = root.collection(MATCHES)
                    .document(CloudTournamentContract.safeDocumentId(input.matchId))
                // Merge keeps fields this map does not set on an existing document, so rewriting
                // on resume does not clear them.
                batch.set(matchRef, matchValues(input, actorUid), SetOptions.merge())
                // Only READY matches that already have a table name reserve that table.
                if (input.status == CloudTournamentMatchStatus.READY && input.tableName.isNotBlank()) {
                    val reservationId = CloudTournamentTableReservationContract
                        .documentId(input.tableName)
                    // Returning here leaves the batch uncommitted; earlier chunks stay written and
                    // a retry resumes.
                    if (reservationId.isBlank()) {
                        onComplete(null, "OPENING TABLE RESERVATION ID IS INVALID")
                        return
                    }
                    batch.set(
                        root.collection(TABLE_RESERVATIONS).document(reservationId),
                        mapOf(
                            "tableName" to CloudTournamentTableReservationContract
                                .canonicalLabel(input.tableName),
                            "matchId" to input.matchId.trim(),
                            "actorUid" to actorUid,
                            "assignedAt" to FieldValue.serverTimestamp(),
                            "updatedAt" to FieldValue.serverTimestamp()
                        ),
                        SetOptions.merge()
                    )
                }
            }
            batch.commit().addOnCompleteListener { task ->
                if (task.isSuccessful.not()) {
                    onComplete(
                        null,
                        task.exception?.let(::friendlyMessage)
                            ?: "BRACKET BUILD PAUSED — RETRY TO RESUME"
                    )
                    return@addOnCompleteListener
                }
                // Example: chunks of 10, 10 and 5 matches report 10/25, 20/25 and then 25/25.
                val written = alreadyWritten + chunk.size
                onProgress(
                    CloudTournamentBracketPublishProgress(written, prepared.size)
                )
                // This counter update is not awaited; the next chunk starts at once.
                root.update(
                    mapOf(
                        "bracketBuildWrittenMatches" to written,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                publishChunk(index + 1, written)
            }
        }
        publishChunk(0, 0)
    }

    /**
     * Strings are trimmed; optional entrant and routing fields are put only when present and
     * non-blank, so an absent link is left out rather than stored empty.
     */
    private fun matchValues(
        input: CloudTournamentMatchInput,
        actorUid: String
    ): Map<String, Any?> = buildMap {
        put("matchId", input.matchId.trim())
        put("roundLabel", input.roundLabel.trim())
        put("bracketSide", input.bracketSide.trim())
        put("playerOneName", input.playerOneName.trim())
        put("playerTwoName", input.playerTwoName.trim())
        put("playerOneScore", input.playerOneScore)
        put("playerTwoScore", input.playerTwoScore)
        put("raceTo", input.raceTo)
        put("tableName", input.tableName.trim())
        // Enum values are stored by name, here and for the slot fields below.
        put("status", input.status.name)
        put(
            "queueReady",
            CloudTournamentQueuePolicy.isQueueReady(
                input.status,
                input.playerOneEntrantId,
                input.playerTwoEntrantId,
                input.tableName
            )
        )
        input.playerOneEntrantId?.takeIf { it.isNotBlank() }
            ?.let { put("playerOneEntrantId", it) }
        input.playerTwoEntrantId?.takeIf { it.isNotBlank() }
            ?.let { put("playerTwoEntrantId", it) }
        input.winnerToMatchId?.takeIf { it.isNotBlank() }
            ?.let { put("winnerToMatchId", it) }
        input.winnerToSlot?.let { put("winnerToSlot", it.name) }
        input.loserToMatchId?.takeIf { it.isNotBlank() }
            ?.let { put("loserToMatchId", it) }
        input.loserToSlot?.let { put("loserToSlot", it.name) }
        input.resetToMatchId?.takeIf { it.isNotBlank() }
            ?.let { put("resetToMatchId", it) }
        input.resetIfWinnerSlot?.let { put("resetIfWinnerSlot", it.name) }
        put("actorUid", actorUid)
        put("updatedAt", FieldValue.serverTimestamp())
    }

    /**
     * The entry goes under the tournament's audit subcollection with the detail capped at 300
     * characters.
     */
    private fun appendAudit(tournamentId: String, actorUid: String, detail: String) {
        database.collection(TOURNAMENTS).document(tournamentId)
            .collection(AUDIT)
            .add(
                mapOf(
                    "action" to "DOUBLE_ELIMINATION_BRACKET_BUILT",
                    "detail" to detail.take(300),
                    "actorUid" to actorUid,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
    }

    /**
     * Checks run in order, so a message containing both "network" and "permission" gets the
     * network text. Otherwise at most the first 180 characters are returned in upper case, e.g.
     * "Quota exceeded." becomes "QUOTA EXCEEDED.".
     */
    private fun friendlyMessage(error: Throwable?): String {
        val message = error?.localizedMessage.orEmpty()
        return when {
            message.isBlank() -> "BRACKET BUILD FAILED"
            "network" in message.lowercase() ->
                "BRACKET BUILD PAUSED — CHECK INTERNET AND RETRY"

            "permission" in message.lowercase() ->
                "TOURNAMENT DIRECTOR CLOUD PERMISSION REQUIRED"

            else -> message.take(180).uppercase()
        }
    }

    /**
     * STATE_READY and CLAIM_READY share the text READY, but only the STATE_ values are stored in
     * the document; the CLAIM_ values exist only as transaction results.
     */
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        const val TABLE_RESERVATIONS = "tableReservations"
        const val AUDIT = "audit"
        const val STATE_READY = "READY"
        const val STATE_BUILDING = "BUILDING"
        const val STATE_BLOCKED = "BLOCKED_EXISTING_MATCHES"
        const val CLAIM_READY = "READY"
        const val CLAIM_RESUME = "RESUME"
        const val CLAIM_NEW = "NEW"
    }
}
