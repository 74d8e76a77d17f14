/*
 * Reads and writes tournaments in Firestore under a top-level tournaments collection, and keeps
 * entrants, matches and audit entries as subcollections of each tournament document. Each public
 * write first checks its input through CloudTournamentContract and checks the signed-in user. It
 * then reports through a callback that gets null on success or an uppercase message on failure.
 * Successful writes bump the tournament's updatedAt and add an audit entry without waiting for
 * either. Match saves go to the bracket-advance repository, a guarded transaction or a plain merge
 * write, and afterwards may publish a personal match assignment. observeTournament merges three
 * snapshot listeners into one state stream and returns a function that removes them.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * The defaults let callers build it with no arguments. The same auth and database instances are
 * passed to the two helper repositories, so all reads and writes in this class use one pair of
 * instances.
 */
class CloudTournamentRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Receives the personal match assignments built by publishMyMatchAssignmentIfReady.
     */
    private val myMatchRepository = CloudMyMatchRepository(auth, database)
    /**
     * Handles every match saved with status COMPLETE; upsertMatch returns right after handing such
     * a match to it.
     */
    private val bracketAdvanceRepository = CloudTournamentBracketAdvanceRepository(auth, database)

    /**
     * Calls onComplete once, with either the new tournament id and null, or null and an error
     * message. The checks run in the order validation, sign-in, profile, so a signed-out user with
     * bad input gets the validation error.
     */
    fun createTournament(
        session: CloudAccountSession,
        input: CloudTournamentInput,
        onComplete: (String?, String?) -> Unit
    ) {
        CloudTournamentContract.validateTournament(input)?.let { error ->
            onComplete(null, error)
            return
        }
        val authUser = auth.currentUser
        // The session must belong to the currently signed-in Firebase user; a session carrying
        // another uid is treated as signed out.
        if (authUser == null || authUser.uid != session.uid) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        if (!session.profileComplete || session.playerId.isNullOrBlank()) {
            onComplete(null, "COMPLETE YOUR PLAYER PROFILE FIRST")
            return
        }
        // document() with no argument creates a new random id locally before any write, so the id
        // can be stored inside the document and returned to the caller.
        val document = database.collection(TOURNAMENTS).document()
        val normalizedCountry = CloudTournamentContract.normalizedCountry(input.countryCode)
        // Falls back to REAL8 when the contract cannot map the given code, the same default
        // tournamentFrom uses when reading.
        val normalizedDiscipline = CloudTournamentContract.canonicalDisciplineCode(input.disciplineCode) ?: "REAL8"
        // Money fields are whole cents. The counters start at zero, and no method in this class
        // changes them later. The creator becomes owner and sole director. A missing payout mode
        // is stored as an empty string, which tournamentFrom reads back as null.
        val values = hashMapOf<String, Any>(
            "tournamentId" to document.id,
            "name" to input.name.trim(),
            "nameSearch" to input.name.trim().lowercase(),
            "venue" to input.venue.trim(),
            "city" to input.city.trim(),
            "countryCode" to normalizedCountry,
            "disciplineCode" to normalizedDiscipline,
            "format" to input.format.name,
            "status" to CloudTournamentStatus.DRAFT.name,
            "maxEntrants" to input.maxEntrants,
            "tableCount" to input.tableCount,
            "defaultRaceTo" to input.defaultRaceTo,
            "entryFeeCents" to input.entryFeeCents,
            "greensFeeCents" to input.greensFeeCents,
            "tournamentFeeCents" to input.tournamentFeeCents,
            "addedMoneyCents" to input.addedMoneyCents,
            "sponsorAddedMoneyCents" to input.sponsorAddedMoneyCents,
            "paidPlaces" to input.paidPlaces,
            "payoutMode" to (input.payoutMode?.name ?: ""),
            "payoutPercentages" to input.payoutPercentages,
            "payoutFixedAmountsCents" to input.payoutFixedAmountsCents,
            "bracketPlacementMode" to input.bracketPlacementMode.name,
            "ownerUid" to authUser.uid,
            "ownerPlayerId" to session.playerId,
            "directorUids" to listOf(authUser.uid),
            "entrantCount" to 0,
            "matchCount" to 0,
            "liveMatchCount" to 0,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        document.set(values).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The audit write is started but not awaited, so onComplete can run before it
                // lands, and a failed audit is never reported.
                appendAudit(
                    document.id,
                    "TOURNAMENT_CREATED",
                    "${input.name.trim()} created in ${input.city.trim()}, $normalizedCountry"
                )
                onComplete(document.id, null)
            } else {
                onComplete(null, task.exception?.friendlyMessage())
            }
        }
    }

    /**
     * Checks only that some user is signed in before writing. Firestore's update fails on a
     * document that does not exist, and that failure reaches onComplete as a message.
     */
    fun setTournamentStatus(
        tournamentId: String,
        status: CloudTournamentStatus,
        onComplete: (String?) -> Unit
    ) {
        if (auth.currentUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        database.collection(TOURNAMENTS).document(tournamentId)
            .update(
                mapOf(
                    "status" to status.name,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    appendAudit(tournamentId, "STATUS_CHANGED", status.name)
                    onComplete(null)
                } else {
                    onComplete(task.exception?.friendlyMessage())
                }
            }
    }

    /**
     * Writes one entrant document keyed by the contract's safeDocumentId form of entrantId, so
     * saving the same entrantId again updates that document instead of adding a second one.
     */
    fun upsertEntrant(
        tournamentId: String,
        input: CloudTournamentEntrantInput,
        onComplete: (String?) -> Unit
    ) {
        CloudTournamentContract.validateEntrant(input)?.let {
            onComplete(it)
            return
        }
        val authUser = auth.currentUser
        if (authUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val documentId = CloudTournamentContract.safeDocumentId(input.entrantId)
        val values = hashMapOf<String, Any>(
            "entrantId" to input.entrantId.trim(),
            "displayName" to input.displayName.trim(),
            "displayNameSearch" to input.displayName.trim().lowercase(),
            "checkedIn" to input.checkedIn,
            "actorUid" to authUser.uid,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // Optional fields are added only when present. Because the write below merges, leaving one
        // out keeps whatever value the document already has, so a blank playerId does not clear a
        // stored one.
        input.playerId?.takeIf { it.isNotBlank() }?.let { values["playerId"] = it }
        input.teamId?.takeIf { it.isNotBlank() }?.let { values["teamId"] = it }
        input.seed?.let { values["seed"] = it }
        database.collection(TOURNAMENTS).document(tournamentId)
            .collection(ENTRANTS).document(documentId)
            .set(values, SetOptions.merge())
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Both follow-up writes run in the background; only the entrant write decides
                    // the callback's result.
                    touchTournament(tournamentId)
                    appendAudit(tournamentId, "ENTRANT_SAVED", "${input.displayName.trim()} • ${input.entrantId.trim()}")
                    onComplete(null)
                } else {
                    onComplete(task.exception?.friendlyMessage())
                }
            }
    }

    /**
     * Sends a match save down one of three paths. A COMPLETE status goes to the bracket-advance
     * repository. An input with a write expectation goes through a transaction that checks nothing
     * changed since the caller last read. Anything else is a plain merge write. Only the last two
     * paths run finishMatchSave.
     */
    fun upsertMatch(
        tournamentId: String,
        input: CloudTournamentMatchInput,
        onComplete: (String?) -> Unit
    ) {
        CloudTournamentContract.validateMatch(input)?.let {
            onComplete(it)
            return
        }
        val authUser = auth.currentUser
        if (authUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }

        val authoritativeMatch = matchFromInput(input)
        // The handoff comes before any expectation check, so a COMPLETE save never runs the
        // transaction below. On that path this method writes no MATCH_SAVED audit and publishes no
        // assignment.
        if (input.status == CloudTournamentMatchStatus.COMPLETE) {
            bracketAdvanceRepository.finalizeAndAdvance(tournamentId, authoritativeMatch, onComplete)
            return
        }

        val documentId = CloudTournamentContract.safeDocumentId(input.matchId)
        val reference = database.collection(TOURNAMENTS).document(tournamentId)
            .collection(MATCHES).document(documentId)

        // Both non-complete paths write this same field map.
        val values = matchValues(input, authUser.uid)

        // An expectation needs both expected scores and the expected status; if any of them is
        // null, the save stops without writing.
        if (input.hasWriteExpectation) {
            val expectedOne = input.expectedPlayerOneScore
                ?: run {
                    onComplete("MATCH UPDATE EXPECTATION IS INCOMPLETE")
                    return
                }
            val expectedTwo = input.expectedPlayerTwoScore
                ?: run {
                    onComplete("MATCH UPDATE EXPECTATION IS INCOMPLETE")
                    return
                }
            val expectedStatus = input.expectedStatus
                ?: run {
                    onComplete("MATCH UPDATE EXPECTATION IS INCOMPLETE")
                    return
                }
            // The read and the write share one transaction, so the check and the set see the same
            // document state. Firestore may run this block more than once if the document changes
            // underneath it.
            database.runTransaction { transaction ->
                val current = transaction.get(reference)
                // Throwing aborts the transaction, and the failed task carries the error back to
                // onComplete.
                if (!current.exists()) {
                    throw IllegalStateException("MATCH NOT FOUND — REFRESH MATCH CONTROL")
                }
                // Missing numbers read as 0, and a missing or unknown status reads as WAITING.
                // These are the defaults matchFrom uses, so the comparison matches what the caller
                // saw in the observed state.
                val currentOne = current.getLong("playerOneScore")?.toInt() ?: 0
                val currentTwo = current.getLong("playerTwoScore")?.toInt() ?: 0
                val currentRaceTo = current.getLong("raceTo")?.toInt() ?: 0
                val currentStatus = current.getString("status")
                    ?.let { status -> runCatching { CloudTournamentMatchStatus.valueOf(status) }.getOrNull() }
                    ?: CloudTournamentMatchStatus.WAITING
                // Example: the caller read 3-2 and sends expectedPlayerOneScore 3, but another
                // device has already saved 4-2. currentOne is 4, so the save is rejected. raceTo
                // is compared with the new input value, so a save that also changes raceTo from 7
                // to 9 fails this check.
                if (
                    currentOne != expectedOne ||
                    currentTwo != expectedTwo ||
                    currentStatus != expectedStatus ||
                    currentRaceTo != input.raceTo
                ) {
                    throw IllegalStateException("MATCH CHANGED ON ANOTHER DEVICE — REFRESH MATCH CONTROL")
                }
                // Reached only when the caller expected COMPLETE and the stored status matches it;
                // a finalized match cannot be edited through this path.
                if (currentStatus == CloudTournamentMatchStatus.COMPLETE) {
                    throw IllegalStateException("MATCH IS ALREADY FINALIZED")
                }
                transaction.set(reference, values, SetOptions.merge())
            }.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    finishMatchSave(tournamentId, input, onComplete)
                } else {
                    // Uses a fixed message when the task carries no exception.
                    onComplete(task.exception?.friendlyMessage() ?: "MATCH SAVE FAILED")
                }
            }
            return
        }

        // Without an expectation, the merge overwrites scores and status without checking what is
        // stored.
        reference.set(values, SetOptions.merge())
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    finishMatchSave(tournamentId, input, onComplete)
                } else {
                    onComplete(task.exception?.friendlyMessage())
                }
            }
    }

    /**
     * Returns a function that removes all three listeners, and the caller must call it to stop
     * updates. When no user is signed in, it emits one error state and returns a function that
     * does nothing.
     */
    fun observeTournament(
        tournamentId: String,
        onChanged: (CloudTournamentState) -> Unit
    ): () -> Unit {
        if (auth.currentUser == null) {
            onChanged(
                CloudTournamentState(
                    loading = false,
                    live = false,
                    errorMessage = "SIGN IN REQUIRED"
                )
            )
            return {}
        }
        // State shared by the three listener callbacks and read by emit. Each callback updates its
        // own part and then emits the whole combined state.
        var tournament: CloudTournamentSummary? = null
        var entrants = emptyList<CloudTournamentEntrant>()
        var matches = emptyList<CloudTournamentMatch>()
        var tournamentLoaded = false
        var entrantsLoaded = false
        var matchesLoaded = false
        var error: String? = null

        // loading stays true until every listener has delivered at least once. Example: tournament
        // and entrants have arrived but matches has not, so loading is true and live is false.
        // live also needs a non-null tournament and no error.
        fun emit() {
            val loading = !tournamentLoaded || !entrantsLoaded || !matchesLoaded
            onChanged(
                CloudTournamentState(
                    tournament = tournament,
                    entrants = entrants,
                    matches = matches,
                    loading = loading,
                    live = !loading && tournament != null && error == null,
                    errorMessage = error
                )
            )
        }

        // The first emit reports loading before any listener has fired.
        emit()
        val tournamentRegistration = database.collection(TOURNAMENTS)
            .document(tournamentId)
            .addSnapshotListener { snapshot, event ->
                tournamentLoaded = true
                // An error from any listener goes into the shared error field and still marks that
                // listener as loaded, so loading can finish while live stays false.
                if (event != null) {
                    error = event.friendlyMessage()
                } else {
                    // A document that exists but has no name field gives a null tournament without
                    // setting an error message.
                    tournament = snapshot?.takeIf(DocumentSnapshot::exists)?.let(::tournamentFrom)
                    if (snapshot?.exists() == false) {
                        error = "TOURNAMENT NOT FOUND"
                    }
                }
                emit()
            }

        val entrantRegistration = database.collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(ENTRANTS)
            .orderBy("displayNameSearch")
            .addSnapshotListener { snapshot, event ->
                entrantsLoaded = true
                if (event != null) {
                    error = event.friendlyMessage()
                } else {
                    // Ordered by the lowercase display name, so entrants appear in
                    // case-insensitive alphabetical order. Firestore's orderBy leaves out
                    // documents that lack the field, and entrantFrom drops any without
                    // displayName.
                    entrants = snapshot?.documents?.mapNotNull(::entrantFrom).orEmpty()
                }
                emit()
            }

        val matchRegistration = database.collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(MATCHES)
            .orderBy("matchId")
            .addSnapshotListener { snapshot, event ->
                matchesLoaded = true
                if (event != null) {
                    error = event.friendlyMessage()
                } else {
                    // matchId is ordered as a string, compared character by character, so for
                    // example M10 sorts before M2.
                    matches = snapshot?.documents?.mapNotNull(::matchFrom).orEmpty()
                }
                emit()
            }

        return {
            tournamentRegistration.remove()
            entrantRegistration.remove()
            matchRegistration.remove()
        }
    }

    /**
     * Builds the field map for a match write from trimmed input, stamping the acting uid and the
     * server time.
     */
    private fun matchValues(input: CloudTournamentMatchInput, actorUid: String): HashMap<String, Any> {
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
            "actorUid" to actorUid,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // Entrant ids and routes are added only when non-blank. With the merge writes in
        // upsertMatch, leaving one blank keeps the stored value instead of clearing it.
        input.playerOneEntrantId?.takeIf { it.isNotBlank() }?.let { values["playerOneEntrantId"] = it }
        input.playerTwoEntrantId?.takeIf { it.isNotBlank() }?.let { values["playerTwoEntrantId"] = it }
        input.winnerToMatchId?.takeIf { it.isNotBlank() }?.let { values["winnerToMatchId"] = it.trim() }
        input.winnerToSlot?.let { values["winnerToSlot"] = it.name }
        input.loserToMatchId?.takeIf { it.isNotBlank() }?.let { values["loserToMatchId"] = it.trim() }
        input.loserToSlot?.let { values["loserToSlot"] = it.name }
        input.resetToMatchId?.takeIf { it.isNotBlank() }?.let { values["resetToMatchId"] = it.trim() }
        input.resetIfWinnerSlot?.let { values["resetIfWinnerSlot"] = it.name }
        return values
    }

    /**
     * Runs only after the match write has succeeded. The callback then gets null, or a message
     * starting with MATCH SAVED when the assignment publish failed, so callers receive a non-null
     * string even though the match itself is stored.
     */
    private fun finishMatchSave(
        tournamentId: String,
        input: CloudTournamentMatchInput,
        onComplete: (String?) -> Unit
    ) {
        touchTournament(tournamentId)
        appendAudit(
            tournamentId,
            "MATCH_SAVED",
            "${input.matchId.trim()} • ${input.status.name} • ${input.playerOneScore}-${input.playerTwoScore}"
        )
        publishMyMatchAssignmentIfReady(tournamentId, input) { bridgeError ->
            if (bridgeError != null) {
                // The warning is kept in the audit trail so the failed publish stays visible after
                // the callback.
                appendAudit(
                    tournamentId,
                    "MY_MATCH_PUBLISH_WARNING",
                    "${input.matchId.trim()} • $bridgeError"
                )
                onComplete("MATCH SAVED • MY MATCH PUBLISH RETRY NEEDED • $bridgeError")
            } else {
                onComplete(null)
            }
        }
    }

    /**
     * Reads player one's entrant, then player two's, then the tournament, one after another, and
     * only then upserts the assignment. Missing entrant ids, or players whose playerId gives no
     * production id, end with null rather than an error, so matches without linked accounts are
     * skipped quietly. Each failed read ends the chain with its own message.
     */
    private fun publishMyMatchAssignmentIfReady(
        tournamentId: String,
        input: CloudTournamentMatchInput,
        onComplete: (String?) -> Unit
    ) {
        val playerOneEntrantId = input.playerOneEntrantId?.trim()?.takeIf(String::isNotBlank)
        val playerTwoEntrantId = input.playerTwoEntrantId?.trim()?.takeIf(String::isNotBlank)
        if (playerOneEntrantId == null || playerTwoEntrantId == null) {
            onComplete(null)
            return
        }
        val entrants = database.collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(ENTRANTS)
        entrants.document(CloudTournamentContract.safeDocumentId(playerOneEntrantId)).get()
            .addOnCompleteListener { playerOneTask ->
                if (!playerOneTask.isSuccessful) {
                    onComplete(playerOneTask.exception?.friendlyMessage() ?: "PLAYER ONE ASSIGNMENT LOOKUP FAILED")
                    return@addOnCompleteListener
                }
                entrants.document(CloudTournamentContract.safeDocumentId(playerTwoEntrantId)).get()
                    .addOnCompleteListener { playerTwoTask ->
                        if (!playerTwoTask.isSuccessful) {
                            onComplete(playerTwoTask.exception?.friendlyMessage() ?: "PLAYER TWO ASSIGNMENT LOOKUP FAILED")
                            return@addOnCompleteListener
                        }
                        val playerOneEntrant = playerOneTask.result
                        val playerTwoEntrant = playerTwoTask.result
                        val playerOneAccountId = CloudTournamentMyMatchBridge.productionPlayerId(
                            playerOneEntrant.getString("playerId")
                        )
                        val playerTwoAccountId = CloudTournamentMyMatchBridge.productionPlayerId(
                            playerTwoEntrant.getString("playerId")
                        )
                        // Both players must map to an account; if either one is unlinked, the
                        // publish is skipped for both.
                        if (playerOneAccountId == null || playerTwoAccountId == null) {
                            onComplete(null)
                            return@addOnCompleteListener
                        }
                        // A typed name shorter than two characters after trimming gives way to the
                        // stored display name. Example: " B " trims to "B", length 1, so the
                        // entrant's displayName is used.
                        val playerOneName = input.playerOneName.trim()
                            .takeIf { it.length >= 2 }
                            ?: playerOneEntrant.getString("displayName").orEmpty()
                        val playerTwoName = input.playerTwoName.trim()
                            .takeIf { it.length >= 2 }
                            ?: playerTwoEntrant.getString("displayName").orEmpty()
                        database.collection(TOURNAMENTS).document(tournamentId).get()
                            .addOnCompleteListener { tournamentTask ->
                                if (!tournamentTask.isSuccessful) {
                                    onComplete(tournamentTask.exception?.friendlyMessage() ?: "TOURNAMENT ASSIGNMENT LOOKUP FAILED")
                                    return@addOnCompleteListener
                                }
                                val tournament = tournamentTask.result
                                val venueName = tournament.getString("venue").orEmpty()
                                // Falls back to REAL8 when the tournament has no discipline code,
                                // matching createTournament.
                                val discipline = CloudTournamentContract.canonicalDisciplineName(
                                    tournament.getString("disciplineCode") ?: "REAL8"
                                )
                                // The assignment id comes from the tournament id and the match id,
                                // and its status is mapped from the match status by the bridge.
                                // onComplete is passed straight through as the final callback.
                                myMatchRepository.upsertTournamentAssignment(
                                    CloudMatchAssignmentInput(
                                        assignmentId = CloudTournamentMyMatchBridge.assignmentId(
                                            tournamentId,
                                            input.matchId
                                        ),
                                        source = CloudMatchAssignmentSource.TOURNAMENT,
                                        sourceId = tournamentId,
                                        matchId = input.matchId.trim(),
                                        playerOneId = playerOneAccountId,
                                        playerTwoId = playerTwoAccountId,
                                        playerOneName = playerOneName,
                                        playerTwoName = playerTwoName,
                                        game = discipline,
                                        raceTo = input.raceTo,
                                        tableName = input.tableName.trim(),
                                        venue = venueName,
                                        roundLabel = input.roundLabel.trim(),
                                        status = CloudTournamentMyMatchBridge.assignmentStatus(input.status)
                                    ),
                                    onComplete
                                )
                            }
                    }
            }
    }

    /**
     * Starts the updatedAt bump without observing its result, so a failure here does not change
     * the caller's outcome.
     */
    private fun touchTournament(tournamentId: String) {
        database.collection(TOURNAMENTS).document(tournamentId)
            .update("updatedAt", FieldValue.serverTimestamp())
    }

    /**
     * Adds an audit entry with an automatic id under the tournament. It does nothing when no user
     * is signed in, caps detail at 300 characters, and neither waits for nor reports the write.
     */
    private fun appendAudit(tournamentId: String, action: String, detail: String) {
        val actor = auth.currentUser ?: return
        val values = hashMapOf<String, Any>(
            "action" to action,
            "detail" to detail.take(300),
            "actorUid" to actor.uid,
            "createdAt" to FieldValue.serverTimestamp()
        )
        database.collection(TOURNAMENTS).document(tournamentId)
            .collection(AUDIT)
            .add(values)
    }

    /**
     * Returns null when the name field is missing. Every other field falls back to a default, and
     * an unknown enum string falls back the same way as a missing one. For example, a format text
     * that is not in CloudTournamentFormat becomes DOUBLE_ELIMINATION. Non-numeric entries in the
     * payout lists are dropped.
     */
    private fun tournamentFrom(snapshot: DocumentSnapshot): CloudTournamentSummary? {
        val id = snapshot.getString("tournamentId") ?: snapshot.id
        val name = snapshot.getString("name") ?: return null
        return CloudTournamentSummary(
            tournamentId = id,
            name = name,
            venue = snapshot.getString("venue").orEmpty(),
            city = snapshot.getString("city").orEmpty(),
            countryCode = snapshot.getString("countryCode").orEmpty(),
            format = snapshot.getString("format")?.let { value ->
                runCatching { CloudTournamentFormat.valueOf(value) }.getOrNull()
            } ?: CloudTournamentFormat.DOUBLE_ELIMINATION,
            status = snapshot.getString("status")?.let { value ->
                runCatching { CloudTournamentStatus.valueOf(value) }.getOrNull()
            } ?: CloudTournamentStatus.DRAFT,
            maxEntrants = snapshot.getLong("maxEntrants")?.toInt() ?: 0,
            tableCount = snapshot.getLong("tableCount")?.toInt() ?: 0,
            defaultRaceTo = snapshot.getLong("defaultRaceTo")?.toInt() ?: 0,
            ownerUid = snapshot.getString("ownerUid").orEmpty(),
            directorUids = (snapshot.get("directorUids") as? List<*>)?.filterIsInstance<String>().orEmpty(),
            disciplineCode = CloudTournamentContract.canonicalDisciplineCode(
                snapshot.getString("disciplineCode") ?: "REAL8"
            ) ?: "REAL8",
            entryFeeCents = snapshot.getLong("entryFeeCents") ?: 0,
            greensFeeCents = snapshot.getLong("greensFeeCents") ?: 0,
            tournamentFeeCents = snapshot.getLong("tournamentFeeCents") ?: 0,
            addedMoneyCents = snapshot.getLong("addedMoneyCents") ?: 0,
            sponsorAddedMoneyCents = snapshot.getLong("sponsorAddedMoneyCents") ?: 0,
            paidPlaces = snapshot.getLong("paidPlaces")?.toInt() ?: 0,
            payoutMode = snapshot.getString("payoutMode")
                ?.takeIf { it.isNotBlank() }
                ?.let { mode -> runCatching { PremiumTournamentPayoutMode.valueOf(mode) }.getOrNull() },
            prizePoolCents = snapshot.getLong("prizePoolCents") ?: 0,
            payoutPercentages = (snapshot.get("payoutPercentages") as? List<*>)
                ?.mapNotNull { (it as? Number)?.toInt() }.orEmpty(),
            payoutFixedAmountsCents = (snapshot.get("payoutFixedAmountsCents") as? List<*>)
                ?.mapNotNull { (it as? Number)?.toLong() }.orEmpty(),
            bracketPlacementMode = snapshot.getString("bracketPlacementMode")?.let { mode ->
                runCatching { TournamentBracketPlacementMode.valueOf(mode) }.getOrNull()
            } ?: TournamentBracketPlacementMode.REGISTRATION_ORDER
        )
    }

    /**
     * Skips documents without displayName. checkedIn is true only when stored as boolean true, so
     * a missing value reads as false.
     */
    private fun entrantFrom(snapshot: DocumentSnapshot): CloudTournamentEntrant? {
        val id = snapshot.getString("entrantId") ?: snapshot.id
        val name = snapshot.getString("displayName") ?: return null
        return CloudTournamentEntrant(
            entrantId = id,
            displayName = name,
            playerId = snapshot.getString("playerId"),
            teamId = snapshot.getString("teamId"),
            seed = snapshot.getLong("seed")?.toInt(),
            checkedIn = snapshot.getBoolean("checkedIn") == true
        )
    }

    /**
     * Never returns null, so every fetched match document appears in the list. Missing fields
     * become empty strings, 0 or WAITING, and unknown slot names become null.
     */
    private fun matchFrom(snapshot: DocumentSnapshot): CloudTournamentMatch {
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
            raceTo = snapshot.getLong("raceTo")?.toInt() ?: 0,
            tableName = snapshot.getString("tableName").orEmpty(),
            status = enumValue(
                snapshot.getString("status"),
                CloudTournamentMatchStatus.WAITING
            ),
            winnerToMatchId = snapshot.getString("winnerToMatchId"),
            winnerToSlot = matchSlotOrNull(snapshot.getString("winnerToSlot")),
            loserToMatchId = snapshot.getString("loserToMatchId"),
            loserToSlot = matchSlotOrNull(snapshot.getString("loserToSlot")),
            resetToMatchId = snapshot.getString("resetToMatchId"),
            resetIfWinnerSlot = matchSlotOrNull(snapshot.getString("resetIfWinnerSlot"))
        )
    }

    /**
     * Builds the in-memory match handed to finalizeAndAdvance, trimming the same text fields that
     * matchValues trims.
     */
    private fun matchFromInput(input: CloudTournamentMatchInput): CloudTournamentMatch {
        return CloudTournamentMatch(
            matchId = input.matchId.trim(),
            roundLabel = input.roundLabel.trim(),
            bracketSide = input.bracketSide.trim(),
            playerOneEntrantId = input.playerOneEntrantId,
            playerTwoEntrantId = input.playerTwoEntrantId,
            playerOneName = input.playerOneName.trim(),
            playerTwoName = input.playerTwoName.trim(),
            playerOneScore = input.playerOneScore,
            playerTwoScore = input.playerTwoScore,
            raceTo = input.raceTo,
            tableName = input.tableName.trim(),
            status = input.status,
            winnerToMatchId = input.winnerToMatchId,
            winnerToSlot = input.winnerToSlot,
            loserToMatchId = input.loserToMatchId,
            loserToSlot = input.loserToSlot,
            resetToMatchId = input.resetToMatchId,
            resetIfWinnerSlot = input.resetIfWinnerSlot
        )
    }

    private fun hasBracketRoutes(input: CloudTournamentMatchInput): Boolean {
        return !input.winnerToMatchId.isNullOrBlank() ||
            !input.loserToMatchId.isNullOrBlank() ||
            !input.resetToMatchId.isNullOrBlank()
    }

    /**
     * Reified so enumValueOf can resolve T at the call site. valueOf is case-sensitive and throws
     * on unknown names, so null or a name that is not a constant gives the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T {
        return value?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback
    }

    /**
     * Parses like enumValue but returns null instead of a fallback, for optional slots.
     */
    private fun matchSlotOrNull(value: String?): CloudTournamentMatchSlot? {
        return value?.let { runCatching { CloudTournamentMatchSlot.valueOf(it) }.getOrNull() }
    }

    /**
     * Turns an exception into a short uppercase message. The checks run in order, so a text
     * containing both network and permission gives the connection message. A blank message gives
     * the generic unavailable text, and anything else is cut to 160 characters and then
     * uppercased. Example: an IllegalStateException thrown in the transaction keeps its already
     * uppercase text.
     */
    private fun Throwable.friendlyMessage(): String {
        val raw = localizedMessage.orEmpty()
        return when {
            raw.lowercase().contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            raw.lowercase().contains("permission") -> "CLOUD PERMISSION SETUP REQUIRED"
            raw.isBlank() -> "CLOUD TOURNAMENT SERVICE TEMPORARILY UNAVAILABLE"
            else -> raw.take(160).uppercase()
        }
    }

    /**
     * Collection names; entrants, matches and audit are subcollections under each document in
     * tournaments.
     */
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val ENTRANTS = "entrants"
        const val MATCHES = "matches"
        const val AUDIT = "audit"
    }
}
