/*
 * Finalizes a scored match in one Firestore transaction and writes the match's players into the
 * bracket matches named by the router's placements and reset target. finalizeAndAdvance runs cheap
 * local checks first. Inside the transaction it reads the tournament, the match, each target match
 * and any table reservation before writing anything. Target matches are copied into
 * MutableTargetState objects, changed by placements and reset preparation, then written back.
 * After commit it adds an audit entry and refreshes assignments for the match and its targets,
 * then reports through onComplete with null on success or a display message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Both Firebase handles default to the process-wide instances; passing others lets every read,
 * write and audit use the same user and database.
 */
class CloudTournamentBracketAdvanceRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Built from the same auth and database so the post-commit refresh acts as the same signed-in
     * user against the same project.
     */
    private val assignmentRefresh = CloudTournamentAssignmentRefreshRepository(
        auth = auth,
        database = database
    )

    /**
     * onComplete gets null on success or an uppercase message. Early checks and transaction
     * failures report directly; the success path reports from inside the refresh callback.
     */
    fun finalizeAndAdvance(
        tournamentId: String,
        visibleMatch: CloudTournamentMatch,
        onComplete: (String?) -> Unit
    ) {
        // Checked before any network call, so a signed-out user never starts a transaction.
        val currentUser = auth.currentUser
        if (currentUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        // Uses the on-screen scores; the transaction compares them with the stored scores again
        // before trusting them.
        if (!CloudTournamentScorekeeper.canFinalize(
                playerOneScore = visibleMatch.playerOneScore,
                playerTwoScore = visibleMatch.playerTwoScore,
                raceTo = visibleMatch.raceTo
            )
        ) {
            onComplete("ONE PLAYER MUST REACH THE RACE BEFORE FINALIZING")
            return
        }

        val tournamentReference = database.collection(TOURNAMENTS).document(tournamentId)
        val matchReference = tournamentReference
            .collection(MATCHES)
            .document(CloudTournamentContract.safeDocumentId(visibleMatch.matchId))

        // Firestore may rerun this block when documents change underneath it, so it only reads and
        // queues writes; the audit and refresh happen after commit. Any exception thrown here
        // aborts every queued write and arrives as task.exception.
        database.runTransaction { transaction ->
            val tournament = transaction.get(tournamentReference)
            if (!tournament.exists()) {
                throw IllegalStateException("TOURNAMENT NOT FOUND")
            }

            // A missing or non-list directorUids field becomes an empty list, so access is denied.
            @Suppress("UNCHECKED_CAST")
            val directorUids = tournament.get("directorUids") as? List<String> ?: emptyList()
            if (currentUser.uid !in directorUids) {
                throw IllegalStateException("TOURNAMENT DIRECTOR ACCESS REQUIRED")
            }

            // A missing or unknown status is rejected rather than defaulted.
            val tournamentStatus = tournament.getString("status")?.let { raw ->
                runCatching { CloudTournamentStatus.valueOf(raw) }.getOrNull()
            } ?: throw IllegalStateException("TOURNAMENT STATUS IS INVALID")
            // Only LIVE tournaments accept results; any other valid status is rejected here.
            if (tournamentStatus != CloudTournamentStatus.LIVE) {
                throw IllegalStateException("TOURNAMENT IS NOT LIVE — REFRESH TOURNAMENT CONTROL")
            }

            val storedSnapshot = transaction.get(matchReference)
            if (!storedSnapshot.exists()) {
                throw IllegalStateException("MATCH NOT FOUND")
            }
            // matchFrom returns null only when raceTo is absent.
            val storedMatch = matchFrom(storedSnapshot)
                ?: throw IllegalStateException("MATCH DATA IS INCOMPLETE")

            // Stops a second finalize from advancing players twice.
            if (storedMatch.status == CloudTournamentMatchStatus.COMPLETE) {
                throw IllegalStateException("MATCH IS ALREADY FINALIZED")
            }
            // Guards against a stale screen: if another device changed either score or the race
            // since this view loaded, nothing is written.
            if (storedMatch.playerOneScore != visibleMatch.playerOneScore ||
                storedMatch.playerTwoScore != visibleMatch.playerTwoScore ||
                storedMatch.raceTo != visibleMatch.raceTo
            ) {
                throw IllegalStateException("MATCH SCORE CHANGED ON ANOTHER DEVICE — REFRESH MATCH CONTROL")
            }

            val completedMatch = storedMatch.copy(
                playerOneScore = visibleMatch.playerOneScore,
                playerTwoScore = visibleMatch.playerTwoScore,
                status = CloudTournamentMatchStatus.COMPLETE
            )
            // The winner itself is not used below; this only proves the completed match has one
            // before any write.
            if (CloudTournamentBracketRouter.winner(completedMatch) == null) {
                throw IllegalStateException("WINNER COULD NOT BE RESOLVED")
            }
            // The loser is kept for the third or fourth place fields written later.
            val completedLoser = CloudTournamentBracketRouter.loser(completedMatch)
                ?: throw IllegalStateException("LOSER COULD NOT BE RESOLVED")
            val completionDecision =
                CloudTournamentCompletionContract.evaluate(completedMatch)
            val placements = CloudTournamentBracketRouter.placements(completedMatch)
            val resetTargetId = CloudTournamentBracketRouter.resetMatchIdIfNeeded(completedMatch)
            // A reset-required decision with no reset match id would leave the championship
            // unresolved, so the whole finalize aborts.
            if (
                completionDecision.kind == CloudTournamentCompletionKind.RESET_REQUIRED &&
                resetTargetId == null
            ) {
                throw IllegalStateException("CHAMPIONSHIP RESET MATCH COULD NOT BE RESOLVED")
            }

            // Collects every document that will be written. For example, placements to "W5" and
            // "L3" with no reset give ["W5", "L3"]; a null, blank or repeated id is dropped.
            val targetIds = (placements.map(CloudBracketPlacement::targetMatchId) + resetTargetId)
                .filterNotNull()
                .map(String::trim)
                .filter(String::isNotBlank)
                .distinct()
            // All reads must happen before any transaction writes.
            val targetSnapshots = targetIds.associateWith { targetId ->
                val targetReference = tournamentReference
                    .collection(MATCHES)
                    .document(CloudTournamentContract.safeDocumentId(targetId))
                // Each target is read inside the transaction, so a change to it by another client
                // makes Firestore retry or fail rather than overwrite it.
                val snapshot = transaction.get(targetReference)
                if (!snapshot.exists()) {
                    throw IllegalStateException("BRACKET TARGET $targetId DOES NOT EXIST")
                }
                snapshot
            }

            // A blank key means the match has no table, so no reservation is read or deleted.
            val tableKey = CloudTournamentTableReservationContract.documentId(
                completedMatch.tableName
            ).takeIf(String::isNotBlank)
            val tableReference = tableKey?.let { key ->
                tournamentReference.collection(TABLE_RESERVATIONS).document(key)
            }
            val tableSnapshot = tableReference?.let(transaction::get)
            if (tableSnapshot?.exists() == true) {
                val reservedMatchId = tableSnapshot.getString("matchId").orEmpty()
                // A reservation with no matchId, or with this match's id, is released below. One
                // held by another match aborts the finalize.
                if (reservedMatchId.isNotBlank() && reservedMatchId != completedMatch.matchId) {
                    throw IllegalStateException(
                        "TABLE RESERVATION BELONGS TO ANOTHER MATCH — REFRESH MATCH CONTROL"
                    )
                }
            }

            // Keyed by target id, so several placements into the same target build up on one state
            // object.
            val targetStates = targetSnapshots.mapValues { (_, snapshot) ->
                MutableTargetState.from(snapshot)
            }.toMutableMap()
            // Each placement fills one slot of its target and throws if the slot is taken, the
            // target is complete, or the player would face themselves.
            placements.forEach { placement ->
                val target = targetStates[placement.targetMatchId]
                    ?: throw IllegalStateException(
                        "BRACKET TARGET ${placement.targetMatchId} DOES NOT EXIST"
                    )
                target.place(placement)
            }
            // The reset match gets both players of the finished match in their same slots, scores
            // cleared and status WAITING.
            if (resetTargetId != null) {
                val resetTarget = targetStates[resetTargetId]
                    ?: throw IllegalStateException("RESET MATCH $resetTargetId DOES NOT EXIST")
                resetTarget.prepareReset(
                    playerOne = completedMatch.participantFor(CloudTournamentMatchSlot.PLAYER_ONE),
                    playerTwo = completedMatch.participantFor(CloudTournamentMatchSlot.PLAYER_TWO)
                )
            }

            // First write; every read above must already be done because Firestore transactions
            // reject reads after writes.
            transaction.update(
                matchReference,
                mapOf(
                    "playerOneScore" to completedMatch.playerOneScore,
                    "playerTwoScore" to completedMatch.playerTwoScore,
                    "status" to CloudTournamentMatchStatus.COMPLETE.name,
                    "actorUid" to currentUser.uid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )

            // Every target is written, including one only touched by prepareReset.
            targetStates.forEach { (targetId, targetState) ->
                val targetReference = tournamentReference
                    .collection(MATCHES)
                    .document(CloudTournamentContract.safeDocumentId(targetId))
                transaction.update(targetReference, targetState.toUpdateMap(currentUser.uid))
            }

            // Deleting the reservation frees the table for other matches.
            tableReference?.let(transaction::delete)

            // Round labels come from the snapshots as read, before any placement; a target with no
            // roundLabel adds nothing.
            val loserRoundLabels = targetSnapshots.values.mapNotNull { snapshot ->
                snapshot.getString("roundLabel")
            }
            val newPlacement = CloudTournamentMoneyPlacementContract.placementForCompletedMatch(
                match = completedMatch,
                targetRoundLabels = loserRoundLabels
            )
            // Only placements 3 and 4 record the loser on the tournament; any other value writes
            // nothing here.
            val placementUpdate = when (newPlacement) {
                3 -> mapOf(
                    "thirdPlaceEntrantId" to completedLoser.entrantId,
                    "thirdPlaceDisplayName" to completedLoser.displayName
                )
                4 -> mapOf(
                    "fourthPlaceEntrantId" to completedLoser.entrantId,
                    "fourthPlaceDisplayName" to completedLoser.displayName
                )
                else -> emptyMap()
            }
            // The tournament may be updated again below in the same transaction; the later update
            // adds its fields on top of this one.
            if (placementUpdate.isNotEmpty()) {
                transaction.update(
                    tournamentReference,
                    placementUpdate + mapOf("updatedAt" to FieldValue.serverTimestamp())
                )
            }
            // All four champion and runner-up values must exist, otherwise the transaction aborts
            // and the tournament is never marked COMPLETE with gaps.
            if (
                completionDecision.kind == CloudTournamentCompletionKind.COMPLETE
            ) {
                val championEntrantId =
                    completionDecision.championEntrantId
                        ?: throw IllegalStateException("CHAMPION ID COULD NOT BE RESOLVED")
                val championDisplayName =
                    completionDecision.championDisplayName
                        ?: throw IllegalStateException("CHAMPION NAME COULD NOT BE RESOLVED")
                val runnerUpEntrantId =
                    completionDecision.runnerUpEntrantId
                        ?: throw IllegalStateException("RUNNER-UP ID COULD NOT BE RESOLVED")
                val runnerUpDisplayName =
                    completionDecision.runnerUpDisplayName
                        ?: throw IllegalStateException("RUNNER-UP NAME COULD NOT BE RESOLVED")
                transaction.update(
                    tournamentReference,
                    mapOf(
                        "status" to "COMPLETE",
                        "championEntrantId" to championEntrantId,
                        "championDisplayName" to championDisplayName,
                        "runnerUpEntrantId" to runnerUpEntrantId,
                        "runnerUpDisplayName" to runnerUpDisplayName,
                        "completionMatchId" to completedMatch.matchId,
                        "completedAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
            } else {
                // Touches updatedAt so the tournament document changes on every finalize, even
                // without a placement or completion.
                transaction.update(
                    tournamentReference,
                    mapOf(
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
            }

            // Transaction result: the finalized match id first, then the target ids; the listener
            // drops the first entry to list advanced matches.
            listOf(completedMatch.matchId) + targetIds
        }.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On failure no audit entry is written and no refresh runs.
                onComplete(task.exception.friendlyMessage())
                return@addOnCompleteListener
            }

            // A null result becomes an empty list; distinct removes a target id equal to the
            // finalized match id.
            val affectedMatchIds = task.result.orEmpty().distinct()
            // For match "M7" at 5-3 with targets "W5" and "L3" and a table, this builds "M7 • 5-3
            // • table <canonical label> released • advanced to W5, L3".
            val detail = buildString {
                append(visibleMatch.matchId)
                append(" • ")
                append(visibleMatch.playerOneScore)
                append('-')
                append(visibleMatch.playerTwoScore)
                if (visibleMatch.tableName.isNotBlank()) {
                    append(" • table ")
                    append(
                        CloudTournamentTableReservationContract.canonicalLabel(
                            visibleMatch.tableName
                        )
                    )
                    append(" released")
                }
                // More than one id means at least one target was written.
                if (affectedMatchIds.size > 1) {
                    append(" • advanced to ")
                    append(affectedMatchIds.drop(1).joinToString(", "))
                }
            }
            // Not awaited; its outcome never changes what onComplete receives.
            appendAudit(
                tournamentId = tournamentId,
                action = "MATCH_FINALIZED_AND_ADVANCED",
                detail = detail
            )

            // The bracket is already committed, so a refresh error is reported as a partial
            // success and nothing is rolled back.
            assignmentRefresh.refreshMany(
                tournamentId = tournamentId,
                matchIds = affectedMatchIds
            ) { refreshError ->
                if (refreshError == null) {
                    onComplete(null)
                } else {
                    onComplete("BRACKET ADVANCED • MY MATCH REFRESH NEEDED • $refreshError")
                }
            }
        }
    }

    /**
     * Throws inside the transaction, aborting it, when the slot's entrant id or name is blank;
     * both are trimmed before use.
     */
    private fun CloudTournamentMatch.participantFor(
        slot: CloudTournamentMatchSlot
    ): CloudBracketParticipant = when (slot) {
        CloudTournamentMatchSlot.PLAYER_ONE -> {
            val entrantId = playerOneEntrantId?.trim().orEmpty()
            if (entrantId.isBlank() || playerOneName.isBlank()) {
                throw IllegalStateException("PLAYER ONE BRACKET ID IS MISSING")
            }
            CloudBracketParticipant(entrantId, playerOneName.trim(), slot)
        }
        CloudTournamentMatchSlot.PLAYER_TWO -> {
            val entrantId = playerTwoEntrantId?.trim().orEmpty()
            if (entrantId.isBlank() || playerTwoName.isBlank()) {
                throw IllegalStateException("PLAYER TWO BRACKET ID IS MISSING")
            }
            CloudBracketParticipant(entrantId, playerTwoName.trim(), slot)
        }
    }

    /**
     * In-memory copy of a target match document. A blank entrant id means an empty slot; each
     * field is written back by toUpdateMap.
     */
    private data class MutableTargetState(
        val matchId: String,
        var playerOneEntrantId: String,
        var playerTwoEntrantId: String,
        var playerOneName: String,
        var playerTwoName: String,
        var playerOneScore: Int,
        var playerTwoScore: Int,
        var status: CloudTournamentMatchStatus
    ) {
        /**
         * Rejects placement into a finished match, then checks the opposite slot before filling
         * the requested one.
         */
        fun place(placement: CloudBracketPlacement) {
            if (status == CloudTournamentMatchStatus.COMPLETE) {
                throw IllegalStateException(
                    "BRACKET TARGET $matchId IS ALREADY COMPLETE"
                )
            }
            // The player already in the other slot. Placing entrant "A" into PLAYER_ONE while
            // PLAYER_TWO holds "A" would pit them against themselves.
            val occupantEntrantId = when (placement.targetSlot) {
                CloudTournamentMatchSlot.PLAYER_ONE -> playerTwoEntrantId
                CloudTournamentMatchSlot.PLAYER_TWO -> playerOneEntrantId
            }
            if (
                occupantEntrantId.isNotBlank() &&
                occupantEntrantId == placement.participant.entrantId
            ) {
                throw IllegalStateException(
                    "BRACKET TARGET $matchId WOULD PLACE A PLAYER AGAINST THEMSELVES"
                )
            }
            // Re-placing the same entrant into its slot passes ensureSlotAvailable, so the write
            // repeats the same value; a different occupant aborts.
            when (placement.targetSlot) {
                CloudTournamentMatchSlot.PLAYER_ONE -> {
                    ensureSlotAvailable(playerOneEntrantId, placement.participant.entrantId)
                    playerOneEntrantId = placement.participant.entrantId
                    playerOneName = placement.participant.displayName
                }
                CloudTournamentMatchSlot.PLAYER_TWO -> {
                    ensureSlotAvailable(playerTwoEntrantId, placement.participant.entrantId)
                    playerTwoEntrantId = placement.participant.entrantId
                    playerTwoName = placement.participant.displayName
                }
            }
        }

        /**
         * Fills both slots at once and clears scores and status so the reset match starts fresh.
         */
        fun prepareReset(
            playerOne: CloudBracketParticipant,
            playerTwo: CloudBracketParticipant
        ) {
            if (status == CloudTournamentMatchStatus.COMPLETE) {
                throw IllegalStateException("RESET MATCH $matchId IS ALREADY COMPLETE")
            }
            ensureSlotAvailable(playerOneEntrantId, playerOne.entrantId)
            ensureSlotAvailable(playerTwoEntrantId, playerTwo.entrantId)
            playerOneEntrantId = playerOne.entrantId
            playerTwoEntrantId = playerTwo.entrantId
            playerOneName = playerOne.displayName
            playerTwoName = playerTwo.displayName
            playerOneScore = 0
            playerTwoScore = 0
            status = CloudTournamentMatchStatus.WAITING
        }

        /**
         * Passes when the slot is empty or already holds the incoming entrant.
         */
        private fun ensureSlotAvailable(existingEntrantId: String, incomingEntrantId: String) {
            if (existingEntrantId.isNotBlank() && existingEntrantId != incomingEntrantId) {
                throw IllegalStateException(
                    "BRACKET TARGET $matchId HAS AN OCCUPIED DESTINATION SLOT"
                )
            }
        }

        /**
         * queueReady is worked out with a blank table name, since no table is assigned to a target
         * here.
         */
        fun toUpdateMap(updatedByUid: String): Map<String, Any?> {
            val queueReady = CloudTournamentQueuePolicy.isQueueReady(
                status = status,
                playerOneEntrantId = playerOneEntrantId,
                playerTwoEntrantId = playerTwoEntrantId,
                tableName = ""
            )
            return mapOf(
                "playerOneEntrantId" to playerOneEntrantId,
                "playerTwoEntrantId" to playerTwoEntrantId,
                "playerOneName" to playerOneName,
                "playerTwoName" to playerTwoName,
                "playerOneScore" to playerOneScore,
                "playerTwoScore" to playerTwoScore,
                "status" to status.name,
                "queueReady" to queueReady,
                "actorUid" to updatedByUid,
                "updatedAt" to FieldValue.serverTimestamp()
            )
        }

        companion object {
            /**
             * Missing strings become blank and missing scores 0. An unreadable status falls back
             * to WAITING, unlike the tournament status check, which aborts.
             */
            fun from(document: DocumentSnapshot): MutableTargetState = MutableTargetState(
                matchId = document.getString("matchId") ?: document.id,
                playerOneEntrantId = document.getString("playerOneEntrantId").orEmpty(),
                playerTwoEntrantId = document.getString("playerTwoEntrantId").orEmpty(),
                playerOneName = document.getString("playerOneName").orEmpty(),
                playerTwoName = document.getString("playerTwoName").orEmpty(),
                playerOneScore = document.getLong("playerOneScore")?.toInt() ?: 0,
                playerTwoScore = document.getLong("playerTwoScore")?.toInt() ?: 0,
                status = runCatching {
                    CloudTournamentMatchStatus.valueOf(document.getString("status") ?: "WAITING")
                }.getOrDefault(CloudTournamentMatchStatus.WAITING)
            )
        }
    }

    /**
     * Only a missing raceTo makes this return null; other missing fields get defaults and unknown
     * slot names become null.
     */
    private fun matchFrom(document: DocumentSnapshot): CloudTournamentMatch? = CloudTournamentMatch(
        matchId = document.getString("matchId") ?: document.id,
        roundLabel = document.getString("roundLabel").orEmpty(),
        bracketSide = document.getString("bracketSide").orEmpty(),
        playerOneEntrantId = document.getString("playerOneEntrantId"),
        playerTwoEntrantId = document.getString("playerTwoEntrantId"),
        playerOneName = document.getString("playerOneName").orEmpty(),
        playerTwoName = document.getString("playerTwoName").orEmpty(),
        playerOneScore = document.getLong("playerOneScore")?.toInt() ?: 0,
        playerTwoScore = document.getLong("playerTwoScore")?.toInt() ?: 0,
        raceTo = document.getLong("raceTo")?.toInt() ?: return null,
        tableName = document.getString("tableName").orEmpty(),
        status = enumValue(document.getString("status"), CloudTournamentMatchStatus.WAITING),
        winnerToMatchId = document.getString("winnerToMatchId"),
        winnerToSlot = matchSlotOrNull(document.getString("winnerToSlot")),
        loserToMatchId = document.getString("loserToMatchId"),
        loserToSlot = matchSlotOrNull(document.getString("loserToSlot")),
        resetToMatchId = document.getString("resetToMatchId"),
        resetIfWinnerSlot = matchSlotOrNull(document.getString("resetIfWinnerSlot"))
    )

    /**
     * Parses any enum by name; a null or unknown name returns the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T {
        return value?.let { raw -> runCatching { enumValueOf<T>(raw) }.getOrNull() } ?: fallback
    }

    /**
     * A null or unknown slot name yields null instead of throwing.
     */
    private fun matchSlotOrNull(value: String?): CloudTournamentMatchSlot? =
        value?.let { raw -> runCatching { CloudTournamentMatchSlot.valueOf(raw) }.getOrNull() }

    /**
     * Skips writing if the user signed out after commit; detail is capped at 300 characters.
     */
    private fun appendAudit(tournamentId: String, action: String, detail: String) {
        val identity = auth.currentUser ?: return
        database.collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(AUDIT)
            .add(
                mapOf(
                    "action" to action,
                    "detail" to detail.take(300),
                    "actorUid" to identity.uid,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
    }

    /**
     * Matches by substring, first match winning. A thrown "TOURNAMENT IS NOT LIVE — …" contains
     * "not live" and maps to the same text; an unmatched message is cut to 180 characters and
     * uppercased.
     */
    private fun Throwable?.friendlyMessage(): String {
        // A null exception or blank message returns the generic text straight from the function.
        val raw = this?.localizedMessage.orEmpty().ifBlank { return "BRACKET ADVANCEMENT FAILED" }
        val lower = raw.lowercase()
        return when {
            "not live" in lower -> "TOURNAMENT IS NOT LIVE — REFRESH TOURNAMENT CONTROL"
            "director access" in lower -> "TOURNAMENT DIRECTOR ACCESS REQUIRED"
            "permission" in lower -> "CLOUD PERMISSION SETUP REQUIRED"
            "network" in lower -> "CHECK YOUR INTERNET CONNECTION"
            else -> raw.take(180).uppercase()
        }
    }

    /**
     * Firestore collection names; MATCHES, TABLE_RESERVATIONS and AUDIT are subcollections under a
     * tournament document.
     */
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        const val TABLE_RESERVATIONS = "tableReservations"
        const val AUDIT = "audit"
    }
}
