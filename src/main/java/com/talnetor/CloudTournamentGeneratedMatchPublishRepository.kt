/*
 * Publishes a generated tournament draw as match documents in Firestore. A transaction on the
 * tournament document first claims the build through its bracketBuildKey and bracketBuildState
 * fields and yields NEW, RESUME or READY. A NEW claim is refused if the matches subcollection
 * already holds a document. Matches are then written chunk by chunk in sequential write batches,
 * together with table reservations for ready matches, and progress is reported after each commit.
 * The final step marks the build READY, appends an audit entry, refreshes player assignments, and
 * reports to onComplete, where null means success and a string is an uppercase error message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.Locale

class CloudTournamentGeneratedMatchPublishRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Shares this repository's auth and database instances, and is used only after the build is
     * marked READY.
     */
    private val assignmentRefresh = CloudTournamentAssignmentRefreshRepository(auth, database)

    /**
     * Runs asynchronously through Firestore task listeners, so onComplete fires later on a
     * listener, or right away for the two precondition checks below.
     */
    fun publish(
        tournamentId: String,
        buildKey: String,
        auditAction: String,
        auditDetail: String,
        preparedMatches: List<CloudTournamentMatchInput>,
        onProgress: (CloudTournamentBracketPublishProgress) -> Unit = {},
        onComplete: (String?) -> Unit
    ) {
        // With no signed-in user, nothing is read or written.
        val uid = auth.currentUser?.uid ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        // An empty draw is refused before the claim, so the tournament is never marked BUILDING
        // with a total of zero.
        if (preparedMatches.isEmpty()) {
            onComplete("TOURNAMENT FORMAT GENERATED NO MATCHES")
            return
        }
        val tournament = database.collection(TOURNAMENTS).document(tournamentId)
        // The read and the claim happen atomically, so two devices cannot both claim a blank key.
        // Each error(...) throws, which fails the task handled in the listener below.
        database.runTransaction { transaction ->
            val snapshot = transaction.get(tournament)
            if (!snapshot.exists()) error("TOURNAMENT NOT FOUND")
            // A missing or non-list field, or any non-string entries, leave an empty or partial
            // list, so access is refused rather than crashing.
            val directors = (snapshot.get("directorUids") as? List<*>)
                ?.filterIsInstance<String>()
                .orEmpty()
            if (!directors.contains(uid)) error("TOURNAMENT DIRECTOR ACCESS REQUIRED")
            val existingKey = snapshot.getString("bracketBuildKey").orEmpty()
            val existingState = snapshot.getString("bracketBuildState").orEmpty()
            // Rerunning a finished build with the same key writes nothing and just reports
            // success.
            if (existingState == STATE_READY && existingKey == buildKey) return@runTransaction CLAIM_READY
            // Only a non-blank foreign key blocks the build; a blank key, never set or released
            // after a failure, can be claimed by any build key.
            if (existingKey.isNotBlank() && existingKey != buildKey) {
                error("A DIFFERENT TOURNAMENT DRAW IS ALREADY ATTACHED TO THIS EVENT")
            }
            // For example, stored key "k1" in state BUILDING with buildKey "k1" gives RESUME,
            // while a blank stored key gives NEW.
            val claim = if (existingKey == buildKey) CLAIM_RESUME else CLAIM_NEW
            // The written counter is reset to 0 even on RESUME, because publishChunks always
            // restarts at chunk 0 and rewrites every match with merge sets.
            transaction.update(
                tournament,
                mapOf(
                    "bracketBuildKey" to buildKey,
                    "bracketBuildState" to STATE_BUILDING,
                    "bracketBuildTotalMatches" to preparedMatches.size,
                    "bracketBuildWrittenMatches" to 0,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            claim
        }.addOnCompleteListener { claimTask ->
            if (!claimTask.isSuccessful) {
                onComplete(friendlyMessage(claimTask.exception))
                return@addOnCompleteListener
            }
            // This is the string that the transaction block returned.
            val claim = claimTask.result
            // An already finished build reports full progress, for example 40 of 40, with no
            // further writes.
            if (claim == CLAIM_READY) {
                onProgress(
                    CloudTournamentBracketPublishProgress(
                        preparedMatches.size,
                        preparedMatches.size
                    )
                )
                onComplete(null)
                return@addOnCompleteListener
            }
            if (claim == CLAIM_NEW) {
                // Only NEW claims run this check, since a RESUME claim expects its own earlier
                // chunks to be present. One document is enough to prove that the subcollection is
                // not empty.
                tournament.collection(MATCHES).limit(1).get()
                    .addOnCompleteListener { existingTask ->
                        if (!existingTask.isSuccessful) {
                            // The new claim is released, so a retry is claimed as NEW and checks
                            // for existing matches again.
                            tournament.update(
                                mapOf(
                                    "bracketBuildKey" to "",
                                    "updatedAt" to FieldValue.serverTimestamp()
                                )
                            )
                            onComplete(
                                existingTask.exception?.let(::friendlyMessage)
                                    ?: "EXISTING MATCH CHECK FAILED"
                            )
                            return@addOnCompleteListener
                        }
                        // The key is released and the state replaced with BLOCKED, so the
                        // tournament is no longer left marked BUILDING. This update is not
                        // awaited.
                        if (!existingTask.result.isEmpty) {
                            tournament.update(
                                mapOf(
                                    "bracketBuildKey" to "",
                                    "bracketBuildState" to STATE_BLOCKED,
                                    "updatedAt" to FieldValue.serverTimestamp()
                                )
                            )
                            onComplete(
                                "TOURNAMENT ALREADY HAS MATCHES — AUTOMATIC DRAW BUILD REFUSED"
                            )
                            return@addOnCompleteListener
                        }
                        publishChunks(
                            tournamentId,
                            buildKey,
                            auditAction,
                            auditDetail,
                            preparedMatches,
                            uid,
                            onProgress,
                            onComplete
                        )
                    }
            } else {
                // RESUME goes straight to writing, with no existing-match check.
                publishChunks(
                    tournamentId,
                    buildKey,
                    auditAction,
                    auditDetail,
                    preparedMatches,
                    uid,
                    onProgress,
                    onComplete
                )
            }
        }
    }

    /**
     * Resolves the tournament reference, splits the matches into chunks using the contract, and
     * starts the recursive writer at chunk 0 with a written count of 0.
     */
    private fun publishChunks(
        tournamentId: String,
        buildKey: String,
        auditAction: String,
        auditDetail: String,
        preparedMatches: List<CloudTournamentMatchInput>,
        actorUid: String,
        onProgress: (CloudTournamentBracketPublishProgress) -> Unit,
        onComplete: (String?) -> Unit
    ) {
        val tournament = database.collection(TOURNAMENTS).document(tournamentId)
        val chunks = CloudTournamentBracketPublishContract.chunks(preparedMatches)
        publishChunk(
            chunks = chunks,
            chunkIndex = 0,
            written = 0,
            preparedMatches = preparedMatches,
            tournament = tournament,
            buildKey = buildKey,
            tournamentId = tournamentId,
            actorUid = actorUid,
            auditAction = auditAction,
            auditDetail = auditDetail,
            onProgress = onProgress,
            onComplete = onComplete
        )
    }

    /**
     * Each call commits one chunk, and only that commit's listener starts the next call, so chunks
     * never overlap. A chunkIndex equal to chunks.size is the finishing step.
     */
    private fun publishChunk(
        chunks: List<List<CloudTournamentMatchInput>>,
        chunkIndex: Int,
        written: Int,
        preparedMatches: List<CloudTournamentMatchInput>,
        tournament: DocumentReference,
        buildKey: String,
        tournamentId: String,
        actorUid: String,
        auditAction: String,
        auditDetail: String,
        onProgress: (CloudTournamentBracketPublishProgress) -> Unit,
        onComplete: (String?) -> Unit
    ) {
        // Every chunk has committed, so the build is stamped READY with the written count and
        // matchCount set to the full total.
        if (chunkIndex >= chunks.size) {
            // Collected from the full prepared list so that the refresh covers ready matches from
            // every chunk.
            val readyMatchIds = preparedMatches
                .filter { it.status == CloudTournamentMatchStatus.READY }
                .map { it.matchId }
            tournament.update(
                mapOf(
                    "bracketBuildKey" to buildKey,
                    "bracketBuildState" to STATE_READY,
                    "bracketBuildWrittenMatches" to preparedMatches.size,
                    "matchCount" to preparedMatches.size,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).addOnCompleteListener { finishTask ->
                if (!finishTask.isSuccessful) {
                    onComplete(friendlyMessage(finishTask.exception))
                    return@addOnCompleteListener
                }
                // The audit entry is added only after READY is saved. A refresh failure does not
                // fail the publish: it is stored as a warning audit entry and onComplete still
                // gets null.
                appendAudit(tournamentId, actorUid, auditAction, auditDetail)
                assignmentRefresh.refreshMany(tournamentId, readyMatchIds) { refreshError ->
                    if (refreshError != null) {
                        appendAudit(tournamentId, actorUid, "MY_MATCH_REFRESH_WARNING", refreshError)
                    }
                    onComplete(null)
                }
            }
            return
        }
        val chunk = chunks[chunkIndex]
        // Checked before any batch is built, so an oversized chunk stops the build with nothing
        // from that chunk written. Earlier chunks stay committed and the state stays BUILDING.
        val operationCount = CloudTournamentBracketPublishContract
            .writeOperationsForChunk(chunk)
        if (operationCount > CloudTournamentBracketPublishContract.MAX_BATCH_WRITES) {
            onComplete("TOURNAMENT DRAW CHUNK EXCEEDED SAFE FIRESTORE WRITE LIMIT")
            return
        }
        // Each match adds one set to the batch, and a READY match with a table adds a second one
        // for its reservation.
        val batch = database.batch()
        chunk.forEach { input ->
            val document = tournament.collection(MATCHES)
                .document(CloudTournamentContract.safeDocumentId(input.matchId))
            batch.set(document, matchValues(input, actorUid), SetOptions.merge())
            if (
                input.status == CloudTournamentMatchStatus.READY &&
                input.tableName.isNotBlank()
            ) {
                val reservationId = CloudTournamentTableReservationContract
                    .documentId(input.tableName)
                // forEach is inline, so this return leaves publishChunk itself, and the batch is
                // never committed.
                if (reservationId.isBlank()) {
                    onComplete("OPENING TABLE RESERVATION ID IS INVALID")
                    return
                }
                val reservation = tournament.collection(TABLE_RESERVATIONS)
                    .document(reservationId)
                // Keyed by the table's reservation ID, so one reservation document exists per
                // table. It records which match holds that table.
                batch.set(
                    reservation,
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
        // A failed commit keeps the build key and the BUILDING state, so a retry with the same key
        // claims RESUME.
        batch.commit().addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                onComplete(
                    task.exception?.let(::friendlyMessage)
                        ?: "TOURNAMENT DRAW BUILD PAUSED — RETRY TO RESUME"
                )
                return@addOnCompleteListener
            }
            // Running total across chunks. For example, chunks of 200, 200 and 50 report 200/450,
            // 400/450 and 450/450.
            val newWritten = written + chunk.size
            onProgress(
                CloudTournamentBracketPublishProgress(newWritten, preparedMatches.size)
            )
            // The counter update is not awaited, and the next chunk starts immediately.
            tournament.update(
                mapOf(
                    "bracketBuildWrittenMatches" to newWritten,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            publishChunk(
                chunks = chunks,
                chunkIndex = chunkIndex + 1,
                written = newWritten,
                preparedMatches = preparedMatches,
                tournament = tournament,
                buildKey = buildKey,
                tournamentId = tournamentId,
                actorUid = actorUid,
                auditAction = auditAction,
                auditDetail = auditDetail,
                onProgress = onProgress,
                onComplete = onComplete
            )
        }
    }

    /**
     * Builds the field map for one match document, trimming strings and computing queueReady from
     * status, both entrant IDs and the table.
     */
    private fun matchValues(
        input: CloudTournamentMatchInput,
        actorUid: String
    ): Map<String, Any> {
        val queueReady = CloudTournamentQueuePolicy.isQueueReady(
            status = input.status,
            playerOneEntrantId = input.playerOneEntrantId,
            playerTwoEntrantId = input.playerTwoEntrantId,
            tableName = input.tableName
        )
        val values = hashMapOf<String, Any>(
            "matchId" to input.matchId.trim(),
            "roundLabel" to input.roundLabel.trim(),
            "bracketSide" to input.bracketSide.trim(),
            "playerOneName" to input.playerOneName.trim(),
            "playerTwoName" to input.playerTwoName.trim(),
            "playerOneScore" to input.playerOneScore,
            "playerTwoScore" to input.playerTwoScore,
            "raceTo" to input.raceTo,
            "tableName" to input.tableName.trim(),
            "status" to input.status.name,
            "queueReady" to queueReady,
            "actorUid" to actorUid,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // Optional links are added only when non-null and non-blank. Because the set merges, an
        // omitted key leaves any value already stored in that field in place.
        input.playerOneEntrantId?.takeIf(String::isNotBlank)?.let {
            values["playerOneEntrantId"] = it
        }
        input.playerTwoEntrantId?.takeIf(String::isNotBlank)?.let {
            values["playerTwoEntrantId"] = it
        }
        input.winnerToMatchId?.takeIf(String::isNotBlank)?.let {
            values["winnerToMatchId"] = it
        }
        // Enum slots are stored by their name.
        input.winnerToSlot?.let { values["winnerToSlot"] = it.name }
        input.loserToMatchId?.takeIf(String::isNotBlank)?.let {
            values["loserToMatchId"] = it
        }
        input.loserToSlot?.let { values["loserToSlot"] = it.name }
        input.resetToMatchId?.takeIf(String::isNotBlank)?.let {
            values["resetToMatchId"] = it
        }
        input.resetIfWinnerSlot?.let { values["resetIfWinnerSlot"] = it.name }
        return values
    }

    /**
     * Not awaited, so a failed audit write reaches no caller. Action and detail are cut to 80 and
     * 300 characters.
     */
    private fun appendAudit(
        tournamentId: String,
        actorUid: String,
        action: String,
        detail: String
    ) {
        database.collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(AUDIT)
            .add(
                mapOf(
                    "action" to action.take(80),
                    "detail" to detail.take(300),
                    "actorUid" to actorUid,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
    }

    /**
     * Maps a task exception to the short uppercase status text. A null error or blank message
     * gives the generic failure text.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val message = error?.localizedMessage.orEmpty()
        return when {
            message.isBlank() -> "TOURNAMENT DRAW BUILD FAILED"
            // Matching ignores case with Locale.ROOT, so "Network unavailable" maps to the
            // paused-connection message.
            message.lowercase(Locale.ROOT).contains("network") ->
                "TOURNAMENT DRAW BUILD PAUSED — CHECK INTERNET AND RETRY"
            message.lowercase(Locale.ROOT).contains("permission") ->
                "TOURNAMENT DIRECTOR CLOUD PERMISSION REQUIRED"
            else -> message.take(180).uppercase(Locale.ROOT)
        }
    }

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val TABLE_RESERVATIONS = "tableReservations"
        const val MATCHES = "matches"
        const val AUDIT = "audit"
        /**
         * STATE_READY and CLAIM_READY hold the same text, but one is stored on the document and
         * the other is only a transaction result.
         */
        const val STATE_READY = "READY"
        const val STATE_BUILDING = "BUILDING"
        /**
         * Written only when a NEW claim finds existing matches. A later attempt, which sees a
         * blank key, can claim NEW again.
         */
        const val STATE_BLOCKED = "BLOCKED_EXISTING_MATCHES"
        const val CLAIM_NEW = "NEW"
        const val CLAIM_READY = "READY"
        const val CLAIM_RESUME = "RESUME"
    }
}
