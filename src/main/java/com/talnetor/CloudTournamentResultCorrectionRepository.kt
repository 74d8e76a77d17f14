/*
 * Lets a tournament director change the score of a completed match in Firestore and carries the
 * effects through the bracket in one transaction. observeCompletedMatches streams the completed
 * matches that can be picked for correction. correct reads the tournament, the stored match and
 * its downstream bracket matches, asks CloudTournamentResultCorrectionContract.plan for a
 * decision, then writes the corrected match, the downstream slot changes, any reset-match clearing
 * or seeding, tournament placings, a correction record and an audit entry. Every transaction read
 * happens before the first write, as Firestore transactions require. After the commit it refreshes
 * assignments for the affected matches and then runs the official result processor, and any
 * failures from those two steps come back to the caller as one warning string.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

/**
 * The default officialResultProcessor builds a new TournamentOfficialResultSyncClient on every
 * call, so no client state carries over between corrections.
 */
class CloudTournamentResultCorrectionRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val officialResultProcessor: TournamentOfficialResultProcessor =
        TournamentOfficialResultProcessor { tournamentId, matchId, callback ->
            TournamentOfficialResultSyncClient().process(tournamentId, matchId, callback)
        }
) {
    // Shares this repository's auth and database, and is used only after a correction transaction
    // has committed.
    private val assignmentRefresh = CloudTournamentAssignmentRefreshRepository(auth, database)

    // Returns an unsubscribe function. When no user is signed in it reports once and returns a
    // no-op, so callers can always invoke the result. Every emission passes false as the first
    // argument to CloudTournamentCorrectableMatches.
    fun observeCompletedMatches(
        tournamentId: String,
        onChanged: (CloudTournamentCorrectableMatches) -> Unit
    ): () -> Unit {
        if (auth.currentUser == null) {
            onChanged(CloudTournamentCorrectableMatches(false, errorMessage = "SIGN IN REQUIRED"))
            return {}
        }
        // Capped at COMPLETED_MATCH_LIMIT (500), so once more matches than that are complete, the
        // ones updated longest ago no longer appear in the list.
        val registration = database.collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(MATCHES)
            .whereEqualTo("status", CloudTournamentMatchStatus.COMPLETE.name)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .limit(COMPLETED_MATCH_LIMIT)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) {
                    // A null snapshot with no error reaches friendlyMessage with a null receiver,
                    // which yields "CORRECTION FAILED".
                    onChanged(CloudTournamentCorrectableMatches(false, errorMessage = error.friendlyMessage()))
                    return@addSnapshotListener
                }
                // The server returns the most recently updated completed matches, newest first.
                // Matches without raceTo are dropped.
                val matches = snapshot.documents
                    .mapNotNull { it.matchFrom() }
                onChanged(CloudTournamentCorrectableMatches(false, matches))
            }
        // Calling the returned closure detaches the snapshot listener, and onChanged is not called
        // again after that.
        return { registration.remove() }
    }

    // onComplete gets null on full success. It gets a message starting with "CORRECTED • " when
    // the transaction committed but a follow-up step failed, and a plain error message when the
    // transaction itself failed or no user is signed in.
    fun correct(
        tournamentId: String,
        visibleMatch: CloudTournamentMatch,
        correctedScoreOne: Int,
        correctedScoreTwo: Int,
        reason: String,
        onComplete: (String?) -> Unit
    ) {
        // onComplete returns Unit, so this both reports the error and leaves the function.
        val user = auth.currentUser ?: return onComplete("SIGN IN REQUIRED")
        val tournamentRef = database.collection(TOURNAMENTS).document(tournamentId)
        // Uses the same safeDocumentId mapping as the downstream references, so match ids stored
        // in bracket links resolve to the same document names.
        val sourceRef = tournamentRef.collection(MATCHES)
            .document(CloudTournamentContract.safeDocumentId(visibleMatch.matchId))
        // The id is generated on the client before the transaction starts. If Firestore reruns the
        // transaction lambda, every attempt writes the same correction id into the source match,
        // the correction record and the audit entry.
        val correctionRef = tournamentRef.collection(CORRECTIONS).document()

        // Firestore may rerun this lambda when a document it read changes before commit, so it
        // only reads and stages writes. Any exception thrown inside it fails the task, and
        // onComplete then receives the mapped message.
        database.runTransaction { transaction ->
            val tournamentSnapshot = transaction.get(tournamentRef)
            if (!tournamentSnapshot.exists()) throw IllegalStateException("TOURNAMENT NOT FOUND")
            // Entries in directorUids that are not strings are dropped. A missing field becomes an
            // empty list, which rejects every user.
            val directors = (tournamentSnapshot.get("directorUids") as? List<*>)
                ?.filterIsInstance<String>()
                ?: emptyList()
            if (user.uid !in directors) {
                throw IllegalStateException("TOURNAMENT DIRECTOR ACCESS REQUIRED")
            }
            // A missing status, or one that is not a CloudTournamentStatus name, aborts the
            // correction rather than falling back to a default.
            val tournamentStatus = tournamentSnapshot.getString("status")
                ?.let { status ->
                    runCatching { CloudTournamentStatus.valueOf(status) }.getOrNull()
                }
                ?: throw IllegalStateException("TOURNAMENT STATUS IS INVALID")
            val sourceSnapshot = transaction.get(sourceRef)
            if (!sourceSnapshot.exists()) throw IllegalStateException("MATCH NOT FOUND")
            // matchFrom returns null only when raceTo is absent.
            val latestMatch = sourceSnapshot.matchFrom()
                ?: throw IllegalStateException("MATCH DATA IS INCOMPLETE")
            // Reject the correction if the stored result differs from what the user saw.
            if (
                latestMatch.playerOneScore != visibleMatch.playerOneScore ||
                latestMatch.playerTwoScore != visibleMatch.playerTwoScore ||
                latestMatch.status != visibleMatch.status
            ) {
                throw IllegalStateException("MATCH CHANGED ON ANOTHER DEVICE — REFRESH AND TRY AGAIN")
            }
            // A non-blank resolutionType marks an administratively resolved match. The
            // administrative winner slot is read only in that case, and a value that does not
            // parse becomes null.
            val originalResolutionType = sourceSnapshot.getString("resolutionType").orEmpty()
            val originalAdministrativeWinnerSlot = sourceSnapshot
                .getString("administrativeWinnerSlot")
                ?.takeIf { originalResolutionType.isNotBlank() }
                ?.let { value ->
                    runCatching { CloudTournamentMatchSlot.valueOf(value) }.getOrNull()
                }

            // Ids are trimmed, blanks are dropped and duplicates are removed before reading. For
            // example, winnerToMatchId "F1" and resetToMatchId " F1 " produce a single read of
            // "F1". A missing downstream document aborts the whole correction.
            val downstreamIds = listOfNotNull(
                latestMatch.winnerToMatchId,
                latestMatch.loserToMatchId,
                latestMatch.resetToMatchId
            ).map(String::trim).filter(String::isNotBlank).distinct()
            val downstreamRefs = downstreamIds.associateWith { matchId ->
                tournamentRef.collection(MATCHES).document(CloudTournamentContract.safeDocumentId(matchId))
            }
            val downstreamSnapshots = downstreamRefs.mapValues { (matchId, ref) ->
                transaction.get(ref).also { snapshot ->
                    if (!snapshot.exists()) {
                        throw IllegalStateException("BRACKET MATCH $matchId DOES NOT EXIST")
                    }
                }
            }

            // Targets are keyed by the trimmed ids. A Blocked decision aborts the transaction with
            // the contract's own message as the error.
            val plan = CloudTournamentResultCorrectionContract.plan(
                storedMatch = latestMatch,
                administrativeWinnerSlot = originalAdministrativeWinnerSlot,
                correctedScoreOne = correctedScoreOne,
                correctedScoreTwo = correctedScoreTwo,
                reason = reason,
                tournamentStatus = tournamentStatus,
                targets = downstreamSnapshots.mapValues { (matchId, snapshot) ->
                    snapshot.targetFrom(matchId)
                }
            ).let { decision ->
                when (decision) {
                    is CloudTournamentCorrectionDecision.Blocked -> {
                        throw IllegalStateException(decision.message)
                    }
                    is CloudTournamentCorrectionDecision.Ready -> decision.plan
                }
            }

            // getValue needs the reset match id to be one of the downstream ids read above.
            val resetMatchId = plan.resetMatchToClear
            val reservationRef = resetMatchId?.let { matchId ->
                val tableName = downstreamSnapshots
                    .getValue(matchId)
                    .getString("tableName")
                    .orEmpty()
                // The reservation document is looked up from the reset match's current table. A
                // blank table name, or a blank derived key, means no reservation is read or
                // deleted. It is read here because no reads may follow the writes below.
                CloudTournamentTableReservationContract.documentId(tableName)
                    .takeIf(String::isNotBlank)
                    ?.let { tableKey ->
                        tournamentRef.collection(TABLE_RESERVATIONS).document(tableKey)
                    }
            }
            val reservationSnapshot = reservationRef?.let(transaction::get)

            // Whatever its stored status, the source match is written as COMPLETE. correctionCount
            // is incremented on the server, so concurrent writers cannot lose a count.
            val sourceUpdate = mutableMapOf<String, Any?>(
                "playerOneScore" to plan.correctedScoreOne,
                "playerTwoScore" to plan.correctedScoreTwo,
                "status" to CloudTournamentMatchStatus.COMPLETE.name,
                "lastCorrectionId" to correctionRef.id,
                "correctionCount" to FieldValue.increment(1),
                "correctedByUid" to user.uid,
                "correctedAt" to FieldValue.serverTimestamp(),
                "actorUid" to user.uid,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // When a correction overrides an administrative resolution, every field in
            // ADMINISTRATIVE_FIELDS is deleted and competitivePerformanceEligible is set to true.
            if (originalResolutionType.isNotBlank()) {
                ADMINISTRATIVE_FIELDS.forEach { sourceUpdate[it] = FieldValue.delete() }
                sourceUpdate["competitivePerformanceEligible"] = true
            }
            transaction.update(sourceRef, sourceUpdate)

            // Insertion-ordered map that merges several changes to the same match into one update
            // per document. The reset blocks below run after the slot changes, so their values
            // overwrite slot values for the same match.
            val downstreamUpdates = linkedMapOf<String, MutableMap<String, Any?>>()
            plan.slotChanges.forEach { change ->
                val update = downstreamUpdates.getOrPut(change.matchId) { linkedMapOf() }
                // Any slot other than PLAYER_ONE writes the playerTwo fields. A null participant
                // stores a null entrant id and an empty name.
                val prefix = if (change.slot == CloudTournamentMatchSlot.PLAYER_ONE) {
                    "playerOne"
                } else {
                    "playerTwo"
                }
                update["${prefix}EntrantId"] = change.participant?.entrantId
                update["${prefix}Name"] = change.participant?.displayName.orEmpty()
            }
            // Clearing empties both seats, zeroes the scores, frees the table and sets the reset
            // match back to WAITING.
            resetMatchId?.let { matchId ->
                downstreamUpdates.getOrPut(matchId) { linkedMapOf() }.putAll(
                    mapOf(
                        "playerOneEntrantId" to null,
                        "playerTwoEntrantId" to null,
                        "playerOneName" to "",
                        "playerTwoName" to "",
                        "playerOneScore" to 0,
                        "playerTwoScore" to 0,
                        "tableName" to "",
                        "status" to CloudTournamentMatchStatus.WAITING.name
                    )
                )
            }
            // Preparing seats the source match's two entrants in the reset match in their existing
            // slots, with both scores at zero.
            plan.resetMatchToPrepare?.let { matchId ->
                downstreamUpdates.getOrPut(matchId) { linkedMapOf() }.putAll(
                    mapOf(
                        "playerOneEntrantId" to latestMatch.playerOneEntrantId,
                        "playerTwoEntrantId" to latestMatch.playerTwoEntrantId,
                        "playerOneName" to latestMatch.playerOneName,
                        "playerTwoName" to latestMatch.playerTwoName,
                        "playerOneScore" to 0,
                        "playerTwoScore" to 0,
                        "status" to CloudTournamentMatchStatus.WAITING.name
                    )
                )
            }

            // queueReady is computed from the merged view: a value staged in the update wins,
            // otherwise the stored one is used. Entrant ids use containsKey because a staged null
            // means cleared, while status and tableName fall back when absent. For example, a slot
            // change setting only playerOneEntrantId "e7" takes its status, player two and table
            // from the stored snapshot.
            downstreamUpdates.forEach { (matchId, update) ->
                val snapshot = downstreamSnapshots.getValue(matchId)
                // An unparseable status counts as WAITING for the queue check only; the stored
                // status field is not changed by this.
                val status = runCatching {
                    CloudTournamentMatchStatus.valueOf(
                        update["status"] as? String ?: snapshot.getString("status").orEmpty()
                    )
                }.getOrDefault(CloudTournamentMatchStatus.WAITING)
                val playerOneEntrantId = if (update.containsKey("playerOneEntrantId")) {
                    update["playerOneEntrantId"] as String?
                } else {
                    snapshot.getString("playerOneEntrantId")
                }
                val playerTwoEntrantId = if (update.containsKey("playerTwoEntrantId")) {
                    update["playerTwoEntrantId"] as String?
                } else {
                    snapshot.getString("playerTwoEntrantId")
                }
                val tableName = update["tableName"] as? String
                    ?: snapshot.getString("tableName").orEmpty()
                update["queueReady"] = CloudTournamentQueuePolicy.isQueueReady(
                    status = status,
                    playerOneEntrantId = playerOneEntrantId,
                    playerTwoEntrantId = playerTwoEntrantId,
                    tableName = tableName
                )
                update["actorUid"] = user.uid
                update["updatedAt"] = FieldValue.serverTimestamp()
                transaction.update(downstreamRefs.getValue(matchId), update)
            }

            // The reservation is deleted only if it still names the cleared reset match, so a
            // table already reserved for another match keeps its reservation.
            if (
                reservationRef != null &&
                reservationSnapshot?.exists() == true &&
                reservationSnapshot.getString("matchId").orEmpty() == plan.resetMatchToClear
            ) {
                transaction.delete(reservationRef)
            }

            val tournamentUpdate = mutableMapOf<String, Any?>(
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // For CHAMPION_CHANGED and COMPLETED_WITHOUT_RESET, the plan must supply all four
            // champion and runner-up values; a null fails the transaction here. Only
            // COMPLETED_WITHOUT_RESET sets completedAt, so a champion change keeps the stored
            // completion time.
            when (plan.completion) {
                CloudTournamentCorrectionCompletion.CHAMPION_CHANGED,
                CloudTournamentCorrectionCompletion.COMPLETED_WITHOUT_RESET -> {
                    tournamentUpdate["status"] = CloudTournamentStatus.COMPLETE.name
                    tournamentUpdate["championEntrantId"] = plan.championEntrantId!!
                    tournamentUpdate["championDisplayName"] = plan.championDisplayName!!
                    tournamentUpdate["runnerUpEntrantId"] = plan.runnerUpEntrantId!!
                    tournamentUpdate["runnerUpDisplayName"] = plan.runnerUpDisplayName!!
                    tournamentUpdate["completionMatchId"] = latestMatch.matchId
                    if (
                        plan.completion ==
                        CloudTournamentCorrectionCompletion.COMPLETED_WITHOUT_RESET
                    ) {
                        tournamentUpdate["completedAt"] = FieldValue.serverTimestamp()
                    }
                }
                // Reopening sets the tournament back to LIVE and deletes every placing and
                // completion field written by the branch above.
                CloudTournamentCorrectionCompletion.REOPENED_FOR_RESET -> {
                    tournamentUpdate["status"] = CloudTournamentStatus.LIVE.name
                    listOf(
                        "championEntrantId",
                        "championDisplayName",
                        "runnerUpEntrantId",
                        "runnerUpDisplayName",
                        "completionMatchId",
                        "completedAt"
                    ).forEach { field ->
                        tournamentUpdate[field] = FieldValue.delete()
                    }
                }
                // With no completion change, the tournament document only gets a new updatedAt,
                // plus any money-place fields below.
                CloudTournamentCorrectionCompletion.UNCHANGED -> Unit
            }
            // Only places 3 and 4 record the corrected loser. Any other value writes no placing
            // fields.
            when (plan.moneyPlace) {
                3 -> {
                    tournamentUpdate["thirdPlaceEntrantId"] = plan.correctedLoser.entrantId
                    tournamentUpdate["thirdPlaceDisplayName"] = plan.correctedLoser.displayName
                }
                4 -> {
                    tournamentUpdate["fourthPlaceEntrantId"] = plan.correctedLoser.entrantId
                    tournamentUpdate["fourthPlaceDisplayName"] = plan.correctedLoser.displayName
                }
            }
            transaction.update(tournamentRef, tournamentUpdate)

            // The correction record keeps both the original and the corrected result, so the
            // change can be traced without the overwritten match data.
            transaction.set(
                correctionRef,
                mapOf(
                    "correctionId" to correctionRef.id,
                    "tournamentId" to tournamentId,
                    "matchId" to latestMatch.matchId,
                    "raceTo" to latestMatch.raceTo,
                    "originalWinnerEntrantId" to plan.originalWinner.entrantId,
                    "originalWinnerName" to plan.originalWinner.displayName,
                    "originalLoserEntrantId" to plan.originalLoser.entrantId,
                    "originalLoserName" to plan.originalLoser.displayName,
                    "originalScoreOne" to plan.originalScoreOne,
                    "originalScoreTwo" to plan.originalScoreTwo,
                    "originalResolutionType" to originalResolutionType,
                    "correctedWinnerEntrantId" to plan.correctedWinner.entrantId,
                    "correctedWinnerName" to plan.correctedWinner.displayName,
                    "correctedLoserEntrantId" to plan.correctedLoser.entrantId,
                    "correctedLoserName" to plan.correctedLoser.displayName,
                    "correctedScoreOne" to plan.correctedScoreOne,
                    "correctedScoreTwo" to plan.correctedScoreTwo,
                    "winnerChanged" to plan.winnerChanged,
                    "affectedMatchIds" to plan.affectedMatchIds,
                    "completionChange" to plan.completion.name,
                    "reason" to reason.trim(),
                    "actorUid" to user.uid,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )

            // The detail reads like "W3 • 3-5 → 5-3 • winner now <name> • <reason>", and the
            // stored copy is cut to 300 characters.
            val auditRef = tournamentRef.collection(AUDIT).document()
            val detail = buildString {
                append(latestMatch.matchId)
                append(" • ")
                append(plan.originalScoreOne)
                append('-')
                append(plan.originalScoreTwo)
                append(" → ")
                append(plan.correctedScoreOne)
                append('-')
                append(plan.correctedScoreTwo)
                if (plan.winnerChanged) {
                    append(" • winner now ")
                    append(plan.correctedWinner.displayName)
                }
                append(" • ")
                append(reason.trim())
            }
            transaction.set(
                auditRef,
                mapOf(
                    "action" to "MATCH_RESULT_CORRECTED",
                    "detail" to detail.take(300),
                    "correctionId" to correctionRef.id,
                    "matchId" to latestMatch.matchId,
                    "actorUid" to user.uid,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
            // The transaction's result is the source match id followed by the plan's affected ids,
            // and it becomes task.result below.
            listOf(latestMatch.matchId) + plan.affectedMatchIds
        }.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                onComplete(task.exception.friendlyMessage())
                return@addOnCompleteListener
            }
            // A null result becomes an empty list, so the refresh still runs and the official
            // result processor is still called.
            val affectedMatchIds = task.result.orEmpty()
            // The refresh and the official result processing run one after the other. A refresh
            // error does not stop processing; it only adds a warning.
            assignmentRefresh.refreshMany(tournamentId, affectedMatchIds) { refreshError ->
                officialResultProcessor.process(
                    tournamentId,
                    visibleMatch.matchId
                ) { receipt, officialResultError ->
                    val refreshWarning = refreshError
                        ?.let { "MY MATCH REFRESH NEEDED • $it" }
                    // A missing receipt with no error still counts as a failed credit step.
                    val officialResultWarning = when {
                        officialResultError != null -> {
                            "PLAYER CREDIT RETRY NEEDED • $officialResultError"
                        }
                        receipt == null -> {
                            "PLAYER CREDIT RETRY NEEDED • RECEIPT MISSING"
                        }
                        else -> null
                    }
                    // For example, refreshError "TIMEOUT" with a successful receipt gives
                    // "CORRECTED • MY MATCH REFRESH NEEDED • TIMEOUT". With no warnings the list
                    // is empty, so null is reported as full success.
                    val warning = listOfNotNull(refreshWarning, officialResultWarning)
                        .takeIf(List<String>::isNotEmpty)
                        ?.joinToString(prefix = "CORRECTED • ", separator = " • ")
                    onComplete(warning)
                }
            }
        }
    }

    // Unlike matchFrom, this turns missing entrant ids into empty strings, and missing scores
    // become 0.
    private fun com.google.firebase.firestore.DocumentSnapshot.targetFrom(
        matchId: String
    ) = CloudTournamentCorrectionTarget(
        matchId = matchId,
        roundLabel = getString("roundLabel").orEmpty(),
        status = runCatching {
            CloudTournamentMatchStatus.valueOf(getString("status") ?: "WAITING")
        }.getOrDefault(CloudTournamentMatchStatus.WAITING),
        playerOneEntrantId = getString("playerOneEntrantId").orEmpty(),
        playerTwoEntrantId = getString("playerTwoEntrantId").orEmpty(),
        playerOneScore = getLong("playerOneScore")?.toInt() ?: 0,
        playerTwoScore = getLong("playerTwoScore")?.toInt() ?: 0
    )

    // Falls back to the document id when no matchId field is stored. Entrant ids stay nullable,
    // and a missing or unknown status becomes WAITING.
    private fun com.google.firebase.firestore.DocumentSnapshot.matchFrom():
        CloudTournamentMatch? {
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
            status = runCatching {
                CloudTournamentMatchStatus.valueOf(getString("status") ?: "WAITING")
            }.getOrDefault(CloudTournamentMatchStatus.WAITING),
            winnerToMatchId = getString("winnerToMatchId"),
            winnerToSlot = matchSlot("winnerToSlot"),
            loserToMatchId = getString("loserToMatchId"),
            loserToSlot = matchSlot("loserToSlot"),
            resetToMatchId = getString("resetToMatchId"),
            resetIfWinnerSlot = matchSlot("resetIfWinnerSlot")
        )
    }

    // Returns null for a missing field or for a value that is not a CloudTournamentMatchSlot name.
    private fun com.google.firebase.firestore.DocumentSnapshot.matchSlot(field: String):
        CloudTournamentMatchSlot? = getString(field)
        ?.let { value -> runCatching { CloudTournamentMatchSlot.valueOf(value) }.getOrNull() }

    // The checks run in order on the lowercased message, so "director access" wins over
    // "permission". For example, "Missing or insufficient permissions." becomes "CLOUD PERMISSION
    // SETUP REQUIRED". Any other message is cut to 220 characters and uppercased.
    private fun Throwable?.friendlyMessage(): String {
        val message = this?.localizedMessage.orEmpty()
        return when {
            message.isBlank() -> "CORRECTION FAILED"
            "director access" in message.lowercase() -> "TOURNAMENT DIRECTOR ACCESS REQUIRED"
            "permission" in message.lowercase() -> "CLOUD PERMISSION SETUP REQUIRED"
            "network" in message.lowercase() -> "CHECK YOUR INTERNET CONNECTION"
            else -> message.take(220).uppercase()
        }
    }

    // These collections all sit under a tournament document. ADMINISTRATIVE_FIELDS lists the
    // fields cleared from a match when an administrative resolution is overwritten.
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        const val TABLE_RESERVATIONS = "tableReservations"
        const val CORRECTIONS = "corrections"
        const val AUDIT = "audit"
        const val COMPLETED_MATCH_LIMIT = 500L
        val ADMINISTRATIVE_FIELDS = listOf(
            "resolutionType",
            "administrativeWinnerSlot",
            "administrativeWinnerEntrantId",
            "administrativeLoserEntrantId",
            "administrativeNote"
        )
    }
}
