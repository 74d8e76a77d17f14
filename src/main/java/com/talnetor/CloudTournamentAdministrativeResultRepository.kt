/*
 * Records an administrative result for a tournament match, one that is decided by the director
 * rather than by score, and carries its effects through the bracket in one Firestore transaction.
 * `finalize` checks the request locally, then reads the tournament, the match, every bracket
 * target match and the table reservation. It rejects the write unless the user is a director, the
 * tournament is LIVE and the match is unchanged. It then completes the match, seats the winner and
 * loser in their next matches, releases the table, records a money place or champion and appends
 * an audit entry. Once the transaction commits, it asks
 * `CloudTournamentAssignmentRefreshRepository` to refresh every touched match.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Defaults to the shared `FirebaseAuth` and `FirebaseFirestore` instances, and passes the same two
 * objects on to the assignment refresh helper.
 */
class CloudTournamentAdministrativeResultRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Used only after the transaction has committed, to refresh the match assignments for the ids
     * the transaction returns.
     */
    private val assignmentRefresh =
        CloudTournamentAssignmentRefreshRepository(auth, database)

    /**
     * `onComplete` receives null only when both the transaction and the assignment refresh
     * succeed. Every other path passes a message, including the case where the result was saved
     * but the refresh failed. Validation runs twice: once here against the caller's copy, and
     * again inside the transaction against the stored match.
     */
    fun finalize(
        tournamentId: String,
        visibleMatch: CloudTournamentMatch,
        request: CloudTournamentAdministrativeResultRequest,
        onComplete: (String?) -> Unit
    ) {
        // Rejects a bad request against the caller's copy of the match before any sign-in check or
        // network read.
        CloudTournamentAdministrativeResultContract.validate(
            match = visibleMatch,
            request = request
        )?.let {
            onComplete(it)
            return
        }

        // Sign-in is checked before any database reference is used, because the uid is needed both
        // for the director check and for the written `actorUid` fields.
        val user = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }

        val tournamentRef = database
            .collection(TOURNAMENTS)
            .document(tournamentId)
        val matchRef = tournamentRef
            .collection(MATCHES)
            .document(CloudTournamentContract.safeDocumentId(visibleMatch.matchId))
        // `document()` creates a fresh id on the client, outside the transaction. If Firestore
        // re-runs the transaction body, the audit entry is written to that same id.
        val auditRef = tournamentRef
            .collection(AUDIT)
            .document()

        // Firestore may run this lambda again on contention, so every read (tournament, match,
        // targets, reservation) happens before the first write. Any thrown exception aborts the
        // transaction with nothing written.
        database
            .runTransaction { transaction ->
                val tournament = transaction.get(tournamentRef)
                if (!tournament.exists()) {
                    throw IllegalStateException("TOURNAMENT NOT FOUND")
                }

                // A missing or non-list `directorUids` becomes an empty list, so the user is
                // refused rather than let through.
                val directors = tournament.get("directorUids") as? List<*>
                    ?: emptyList<Any>()
                if (!directors.contains(user.uid)) {
                    throw IllegalStateException("TOURNAMENT DIRECTOR ACCESS REQUIRED")
                }
                // A missing status and a status string that names no enum constant both end in the
                // same "invalid" error.
                val status = tournament
                    .getString("status")
                    ?.let { raw -> runCatching { CloudTournamentStatus.valueOf(raw) }.getOrNull() }
                    ?: throw IllegalStateException("TOURNAMENT STATUS IS INVALID")
                if (status != CloudTournamentStatus.LIVE) {
                    throw IllegalStateException("TOURNAMENT IS NOT LIVE — REFRESH TOURNAMENT CONTROL")
                }

                val currentSnapshot = transaction.get(matchRef)
                if (!currentSnapshot.exists()) {
                    throw IllegalStateException("MATCH NOT FOUND")
                }
                // `matchFrom` returns null only when `raceTo` is absent.
                val currentMatch = matchFrom(currentSnapshot)
                    ?: throw IllegalStateException("MATCH DATA IS INCOMPLETE")
                // Reject the result if the stored match no longer matches what the caller saw.
                val matchChanged = currentMatch.status != visibleMatch.status ||
                    currentMatch.playerOneScore != visibleMatch.playerOneScore ||
                    currentMatch.playerTwoScore != visibleMatch.playerTwoScore ||
                    currentMatch.raceTo != visibleMatch.raceTo ||
                    currentMatch.playerOneEntrantId != visibleMatch.playerOneEntrantId ||
                    currentMatch.playerTwoEntrantId != visibleMatch.playerTwoEntrantId
                if (matchChanged) {
                    throw IllegalStateException("MATCH CHANGED ON ANOTHER DEVICE — REFRESH MATCH CONTROL")
                }
                // The stored match can differ from the caller's copy in fields the change check
                // ignores, such as table or names, so the contract is checked again on the stored
                // data.
                CloudTournamentAdministrativeResultContract.validate(
                    match = currentMatch,
                    request = request
                )?.let { throw IllegalStateException(it) }

                // All routing and completion decisions below use this projection, built from the
                // stored match and the requested winner slot, instead of `currentMatch`.
                val projectedMatch = CloudTournamentAdministrativeResultContract
                    .routingProjection(currentMatch, request.winnerSlot)
                val winner = CloudTournamentBracketRouter.winner(projectedMatch)
                    ?: throw IllegalStateException("ADMINISTRATIVE WINNER COULD NOT BE RESOLVED")
                val loser = CloudTournamentBracketRouter.loser(projectedMatch)
                    ?: throw IllegalStateException("ADMINISTRATIVE LOSER COULD NOT BE RESOLVED")
                val placements = CloudTournamentBracketRouter.placements(projectedMatch)
                val completionDecision = CloudTournamentCompletionContract
                    .evaluate(projectedMatch)
                val resetMatchId = CloudTournamentBracketRouter
                    .resetMatchIdIfNeeded(projectedMatch)
                // A reset that is required but has no resolvable reset match aborts the
                // transaction before any write.
                if (
                    completionDecision.kind == CloudTournamentCompletionKind.RESET_REQUIRED &&
                    resetMatchId == null
                ) {
                    throw IllegalStateException("CHAMPIONSHIP RESET MATCH COULD NOT BE RESOLVED")
                }

                // Collects the ids to read: one per placement plus the reset match, if any. For
                // placements into "W5" and "L3" with reset "W5", this gives ["W5", "L3", "W5"],
                // which becomes ["W5", "L3"] after `distinct`.
                val targetMatchIds = placements
                    .map { placement -> placement.targetMatchId } +
                    resetMatchId?.let { listOf(it) }.orEmpty()
                val uniqueTargetMatchIds = targetMatchIds
                    .map(String::trim)
                    .filter(String::isNotBlank)
                    .distinct()
                // Each target is read inside the transaction, so a concurrent change to a target
                // also forces a retry. A missing target aborts the transaction.
                val targetSnapshots = uniqueTargetMatchIds.associateWith { matchId ->
                    val reference = tournamentRef
                        .collection(MATCHES)
                        .document(CloudTournamentContract.safeDocumentId(matchId))
                    transaction.get(reference).also { snapshot ->
                        if (!snapshot.exists()) {
                            throw IllegalStateException("BRACKET TARGET $matchId DOES NOT EXIST")
                        }
                    }
                }

                // A blank reservation id means no reservation is read and none is deleted.
                val reservationId = CloudTournamentTableReservationContract
                    .documentId(currentMatch.tableName)
                val reservationRef = if (reservationId.isNotBlank()) {
                    tournamentRef.collection(TABLE_RESERVATIONS).document(reservationId)
                } else {
                    null
                }
                val reservationSnapshot = reservationRef?.let(transaction::get)
                // A missing reservation, or one with a blank `matchId`, does not block the write.
                // Only a reservation held by a different match does.
                if (reservationSnapshot != null && reservationSnapshot.exists()) {
                    val reservedMatchId = reservationSnapshot.getString("matchId").orEmpty()
                    if (reservedMatchId.isNotBlank() && reservedMatchId != currentMatch.matchId) {
                        throw IllegalStateException("TABLE RESERVATION BELONGS TO ANOTHER MATCH — REFRESH MATCH CONTROL")
                    }
                }

                // Targets are copied into mutable in-memory states so that several placements into
                // the same match combine into a single update per document.
                val targetStates = targetSnapshots.mapValues { (_, snapshot) ->
                    MutableAdministrativeTargetState.from(snapshot)
                }.toMutableMap()
                // Each placement fills one slot. It throws if the target is already complete,
                // would face the player against themselves, or already holds another entrant in
                // that slot.
                placements.forEach { placement ->
                    val state = targetStates[placement.targetMatchId]
                        ?: error("BRACKET TARGET ${placement.targetMatchId} DOES NOT EXIST")
                    state.place(placement)
                }
                // The reset match receives both current players in their original slots, with
                // scores cleared and status set to WAITING.
                resetMatchId?.let { resetId ->
                    val state = targetStates[resetId]
                        ?: error("RESET MATCH $resetId DOES NOT EXIST")
                    state.prepareReset(
                        playerOne = participantFor(currentMatch, CloudTournamentMatchSlot.PLAYER_ONE),
                        playerTwo = participantFor(currentMatch, CloudTournamentMatchSlot.PLAYER_TWO)
                    )
                }

                // Scores are not written, so the stored scores stay as they were. Both eligibility
                // flags are set false for every administrative result.
                transaction.update(
                    matchRef,
                    mapOf(
                        "status" to "COMPLETE",
                        "queueReady" to false,
                        "resolutionType" to request.type.name,
                        "administrativeWinnerSlot" to request.winnerSlot.name,
                        "administrativeWinnerEntrantId" to winner.entrantId,
                        "administrativeLoserEntrantId" to loser.entrantId,
                        "administrativeNote" to request.note.trim(),
                        "competitivePerformanceEligible" to false,
                        "matchCapsuleEligible" to false,
                        "resolvedByUid" to user.uid,
                        "resolvedAt" to FieldValue.serverTimestamp(),
                        "completedAt" to FieldValue.serverTimestamp(),
                        "actorUid" to user.uid,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )

                // Every id in `targetStates` came from a placement or the reset, so each target
                // written here has been changed by `place` or `prepareReset`.
                targetStates.forEach { (matchId, state) ->
                    val reference = tournamentRef
                        .collection(MATCHES)
                        .document(CloudTournamentContract.safeDocumentId(matchId))
                    transaction.update(reference, state.toUpdateMap(user.uid))
                }

                // The reservation is deleted whenever its id is non-blank, even if the document
                // did not exist or had a blank `matchId`.
                if (reservationRef != null) {
                    transaction.delete(reservationRef)
                }

                val targetRoundLabels = targetSnapshots.values.mapNotNull { snapshot ->
                    snapshot.getString("roundLabel")
                }
                // Only money places 3 and 4 are recorded, both taken from the loser. Any other
                // value adds nothing to the tournament document.
                val moneyPlace = CloudTournamentMoneyPlacementContract
                    .placementForCompletedMatch(projectedMatch, targetRoundLabels)
                val placementUpdate = when (moneyPlace) {
                    3 -> mapOf(
                        "thirdPlaceEntrantId" to loser.entrantId,
                        "thirdPlaceDisplayName" to loser.displayName
                    )
                    4 -> mapOf(
                        "fourthPlaceEntrantId" to loser.entrantId,
                        "fourthPlaceDisplayName" to loser.displayName
                    )
                    else -> emptyMap()
                }
                // This update and the status update below can both touch the tournament document.
                // Both are queued in the same transaction and apply in order.
                if (placementUpdate.isNotEmpty()) {
                    transaction.update(
                        tournamentRef,
                        placementUpdate + ("updatedAt" to FieldValue.serverTimestamp())
                    )
                }

                // Any missing champion or runner-up field throws through `error`, which aborts the
                // whole transaction, so the match is not completed without a champion recorded.
                if (completionDecision.kind == CloudTournamentCompletionKind.COMPLETE) {
                    transaction.update(
                        tournamentRef,
                        mapOf(
                            "status" to "COMPLETE",
                            "championEntrantId" to
                                (completionDecision.championEntrantId
                                    ?: error("CHAMPION ID COULD NOT BE RESOLVED")),
                            "championDisplayName" to
                                (completionDecision.championDisplayName
                                    ?: error("CHAMPION NAME COULD NOT BE RESOLVED")),
                            "runnerUpEntrantId" to
                                (completionDecision.runnerUpEntrantId
                                    ?: error("RUNNER-UP ID COULD NOT BE RESOLVED")),
                            "runnerUpDisplayName" to
                                (completionDecision.runnerUpDisplayName
                                    ?: error("RUNNER-UP NAME COULD NOT BE RESOLVED")),
                            "completionMatchId" to currentMatch.matchId,
                            "completedAt" to FieldValue.serverTimestamp(),
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    )
                } else {
                    // Even when the tournament does not complete, its `updatedAt` is touched.
                    transaction.update(
                        tournamentRef,
                        mapOf("updatedAt" to FieldValue.serverTimestamp())
                    )
                }

                val actionLabel = CloudTournamentAdministrativeResultContract
                    .displayLabel(request.type)
                // For match "W3", this builds "W3 • <label> • <loser> did not continue • <winner>
                // advances", followed by " • " and at most 120 characters of a non-blank note. The
                // whole detail is cut to 300 characters when stored.
                val detail = buildString {
                    append(currentMatch.matchId)
                    append(" • ")
                    append(actionLabel)
                    append(" • ")
                    append(loser.displayName)
                    append(" did not continue • ")
                    append(winner.displayName)
                    append(" advances")
                    request.note.trim()
                        .takeIf(String::isNotBlank)
                        ?.let { note ->
                            append(" • ")
                            append(note.take(120))
                        }
                }
                transaction.set(
                    auditRef,
                    mapOf(
                        "action" to "MATCH_ADMINISTRATIVE_RESULT",
                        "detail" to detail.take(300),
                        "matchId" to currentMatch.matchId,
                        "resolutionType" to request.type.name,
                        "winnerEntrantId" to winner.entrantId,
                        "loserEntrantId" to loser.entrantId,
                        "actorUid" to user.uid,
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                )
                // The transaction's result is the completed match id plus every target id, which
                // the listener passes to the assignment refresh.
                listOf(currentMatch.matchId) + uniqueTargetMatchIds
            }
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // Transaction exceptions, including the IllegalStateException messages thrown
                    // above, are turned into user-facing text here.
                    onComplete(friendlyMessage(task.exception))
                    return@addOnCompleteListener
                }
                // A null result is treated as no ids to refresh.
                val affectedMatchIds = (task.result ?: emptyList())
                    .distinct()
                assignmentRefresh.refreshMany(
                    tournamentId = tournamentId,
                    matchIds = affectedMatchIds
                ) { refreshError ->
                    if (refreshError == null) {
                        onComplete(null)
                    } else {
                        // The result is already committed at this point, so this message reports a
                        // saved result whose assignment refresh still needs to happen.
                        onComplete(
                            "ADMINISTRATIVE RESULT SAVED • MY MATCH REFRESH NEEDED • $refreshError"
                        )
                    }
                }
            }
    }

    /**
     * Builds a bracket participant from one side of a match. Id and name are trimmed, and a blank
     * value in either throws, which aborts the surrounding transaction.
     */
    private fun participantFor(
        match: CloudTournamentMatch,
        slot: CloudTournamentMatchSlot
    ): CloudBracketParticipant {
        val entrantId = when (slot) {
            CloudTournamentMatchSlot.PLAYER_ONE -> match.playerOneEntrantId.orEmpty().trim()
            CloudTournamentMatchSlot.PLAYER_TWO -> match.playerTwoEntrantId.orEmpty().trim()
        }
        val displayName = when (slot) {
            CloudTournamentMatchSlot.PLAYER_ONE -> match.playerOneName.trim()
            CloudTournamentMatchSlot.PLAYER_TWO -> match.playerTwoName.trim()
        }
        if (entrantId.isBlank() || displayName.isBlank()) {
            throw IllegalStateException("BRACKET PARTICIPANT IDENTITY IS MISSING")
        }
        return CloudBracketParticipant(
            entrantId = entrantId,
            displayName = displayName,
            sourceSlot = slot
        )
    }

    /**
     * `raceTo` is the only required field. A missing `matchId` falls back to the document id,
     * missing scores become 0, an unknown status becomes WAITING, and unknown slot names become
     * null.
     */
    private fun matchFrom(snapshot: DocumentSnapshot): CloudTournamentMatch? {
        val raceTo = snapshot.getLong("raceTo")?.toInt() ?: return null
        return CloudTournamentMatch(
            matchId = snapshot.getString("matchId") ?: snapshot.id,
            roundLabel = snapshot.getString("roundLabel").orEmpty(),
            bracketSide = snapshot.getString("bracketSide").orEmpty(),
            playerOneEntrantId = snapshot.getString("playerOneEntrantId"),
            playerTwoEntrantId = snapshot.getString("playerTwoEntrantId"),
            playerOneName = snapshot.getString("playerOneName").orEmpty(),
            playerTwoName = snapshot.getString("playerTwoName").orEmpty(),
            playerOneScore = snapshot.getLong("playerOneScore")?.toInt() ?: 0,
            playerTwoScore = snapshot.getLong("playerTwoScore")?.toInt() ?: 0,
            raceTo = raceTo,
            tableName = snapshot.getString("tableName").orEmpty(),
            status = enumValueOrNull<CloudTournamentMatchStatus>(
                snapshot.getString("status")
            ) ?: CloudTournamentMatchStatus.WAITING,
            winnerToMatchId = snapshot.getString("winnerToMatchId"),
            winnerToSlot = matchSlotOrNull(snapshot.getString("winnerToSlot")),
            loserToMatchId = snapshot.getString("loserToMatchId"),
            loserToSlot = matchSlotOrNull(snapshot.getString("loserToSlot")),
            resetToMatchId = snapshot.getString("resetToMatchId"),
            resetIfWinnerSlot = matchSlotOrNull(snapshot.getString("resetIfWinnerSlot"))
        )
    }

    /**
     * An unknown or null name yields null instead of the IllegalArgumentException that
     * `enumValueOf` would throw.
     */
    private inline fun <reified T : Enum<T>> enumValueOrNull(value: String?): T? {
        return value?.let { raw -> runCatching { enumValueOf<T>(raw) }.getOrNull() }
    }

    private fun matchSlotOrNull(value: String?): CloudTournamentMatchSlot? {
        return value?.let {
            runCatching { CloudTournamentMatchSlot.valueOf(it) }.getOrNull()
        }
    }

    /**
     * Matching is by case-insensitive substring and checked in order, so a message containing both
     * "not live" and "permission" maps to the not-live text. For example, "MATCH NOT FOUND"
     * matches no rule and comes back unchanged. Other text is cut to 180 characters and
     * uppercased.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val raw = error?.localizedMessage.orEmpty()
        return when {
            raw.isBlank() -> "ADMINISTRATIVE RESULT FAILED"
            "not live" in raw.lowercase() ->
                "TOURNAMENT IS NOT LIVE — REFRESH TOURNAMENT CONTROL"
            "director access" in raw.lowercase() ->
                "TOURNAMENT DIRECTOR ACCESS REQUIRED"
            "changed on another device" in raw.lowercase() ->
                "MATCH CHANGED ON ANOTHER DEVICE — REFRESH MATCH CONTROL"
            "permission" in raw.lowercase() ->
                "CLOUD PERMISSION SETUP REQUIRED"
            "network" in raw.lowercase() ->
                "CHECK YOUR INTERNET CONNECTION"
            else -> raw.take(180).uppercase()
        }
    }

    /**
     * A mutable copy of one target match read inside the transaction. A blank entrant id marks an
     * empty slot.
     */
    private data class MutableAdministrativeTargetState(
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
         * Seats one participant in the target slot. If the same entrant is already in that slot,
         * this is allowed and simply rewrites the name.
         */
        fun place(placement: CloudBracketPlacement) {
            if (status == CloudTournamentMatchStatus.COMPLETE) {
                throw IllegalStateException(
                    "BRACKET TARGET $matchId IS ALREADY COMPLETE"
                )
            }
            val participant = placement.participant
            // The entrant in the opposite slot is compared with the incoming one, to reject a
            // match where a player faces themselves.
            val opposingEntrantId = when (placement.targetSlot) {
                CloudTournamentMatchSlot.PLAYER_ONE -> playerTwoEntrantId
                CloudTournamentMatchSlot.PLAYER_TWO -> playerOneEntrantId
            }
            if (
                opposingEntrantId.isNotBlank() &&
                opposingEntrantId == participant.entrantId
            ) {
                throw IllegalStateException(
                    "BRACKET TARGET $matchId WOULD PLACE A PLAYER AGAINST THEMSELVES"
                )
            }

            when (placement.targetSlot) {
                CloudTournamentMatchSlot.PLAYER_ONE -> {
                    ensureSlotAvailable(playerOneEntrantId, participant.entrantId)
                    playerOneEntrantId = participant.entrantId
                    playerOneName = participant.displayName
                }
                CloudTournamentMatchSlot.PLAYER_TWO -> {
                    ensureSlotAvailable(playerTwoEntrantId, participant.entrantId)
                    playerTwoEntrantId = participant.entrantId
                    playerTwoName = participant.displayName
                }
            }
        }

        /**
         * Re-seating players who already hold these same slots passes, so only a different
         * occupant blocks the reset.
         */
        fun prepareReset(
            playerOne: CloudBracketParticipant,
            playerTwo: CloudBracketParticipant
        ) {
            if (status == CloudTournamentMatchStatus.COMPLETE) {
                throw IllegalStateException(
                    "RESET MATCH $matchId IS ALREADY COMPLETE"
                )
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
         * Writes every tracked field, changed or not. `queueReady` is computed with an empty table
         * name, since an advanced match has no table yet.
         */
        fun toUpdateMap(actorUid: String): Map<String, Any> {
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
                "actorUid" to actorUid,
                "updatedAt" to FieldValue.serverTimestamp()
            )
        }

        /**
         * The check passes when the slot is blank or already holds the incoming entrant.
         */
        private fun ensureSlotAvailable(existingEntrantId: String, incomingEntrantId: String) {
            if (existingEntrantId.isNotBlank() && existingEntrantId != incomingEntrantId) {
                throw IllegalStateException(
                    "BRACKET TARGET $matchId HAS AN OCCUPIED DESTINATION SLOT"
                )
            }
        }

        companion object {
            /**
             * Unlike `matchFrom`, this never fails: missing strings become empty, missing scores
             * become 0, and an unknown status becomes WAITING.
             */
            fun from(snapshot: DocumentSnapshot): MutableAdministrativeTargetState {
                return MutableAdministrativeTargetState(
                    matchId = snapshot.getString("matchId") ?: snapshot.id,
                    playerOneEntrantId = snapshot.getString("playerOneEntrantId").orEmpty(),
                    playerTwoEntrantId = snapshot.getString("playerTwoEntrantId").orEmpty(),
                    playerOneName = snapshot.getString("playerOneName").orEmpty(),
                    playerTwoName = snapshot.getString("playerTwoName").orEmpty(),
                    playerOneScore = snapshot.getLong("playerOneScore")?.toInt() ?: 0,
                    playerTwoScore = snapshot.getLong("playerTwoScore")?.toInt() ?: 0,
                    status = snapshot.getString("status")
                        ?.let { raw -> runCatching { CloudTournamentMatchStatus.valueOf(raw) }.getOrNull() }
                        ?: CloudTournamentMatchStatus.WAITING
                )
            }
        }
    }

    /**
     * `MATCHES`, `TABLE_RESERVATIONS` and `AUDIT` are used as subcollections under a tournament
     * document in `TOURNAMENTS`.
     */
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        const val TABLE_RESERVATIONS = "tableReservations"
        const val AUDIT = "audit"
    }
}
