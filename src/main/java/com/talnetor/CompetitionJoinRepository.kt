/*
 * Stores competition join requests in Firestore and moves them through their lifecycle. A
 * signed-in user submits a pending request against a league or tournament. The requester may
 * withdraw it, or one of the competition's directors approves or declines it. submit reads the
 * competition once and copies its directorUids onto the request, which lets observeForDirector
 * find requests with an array-contains query and lets decide check access without reading the
 * competition again. Errors reach every callback as strings, and a null error means success; the
 * two observers turn snapshots into CompetitionJoinDirectoryState through storedRequestFrom.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions

/**
 * Join requests for leagues and tournaments, reviewed by the competition's directors.
 * Approval also creates the participant row in the same Firestore batch.
 */
class CompetitionJoinRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    /**
     * Does the cheap local checks first, then chains an asynchronous read of the competition and a
     * write of the new request. Each failing branch calls onComplete once with a null request id
     * and returns.
     */
    fun submit(
        targetType: CompetitionJoinTargetType,
        targetId: String,
        participantType: CompetitionJoinParticipantType,
        participantId: String,
        displayName: String,
        requestedDivisionId: String? = null,
        onComplete: (requestId: String?, error: String?) -> Unit,
    ) {
        // Checked before any trimming or network call, so a signed-out caller never triggers a
        // read.
        val user = auth.currentUser ?: run {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        val cleanTargetId = targetId.trim()
        // Participant ids are trimmed and uppercased, so " ab12" and "AB12" become the same stored
        // id, while the display name keeps its case.
        val cleanParticipantId = participantId.trim().uppercase()
        val cleanName = displayName.trim()
        // Rejected here so that document() below is never built from a blank id.
        if (cleanTargetId.isBlank()) {
            onComplete(null, "LEAGUE OR TOURNAMENT ID IS REQUIRED")
            return
        }
        val targetRef = when (targetType) {
            CompetitionJoinTargetType.TOURNAMENT -> database.collection(TOURNAMENTS).document(cleanTargetId)
            CompetitionJoinTargetType.LEAGUE -> database.collection(LEAGUES).document(cleanTargetId)
        }
        targetRef.get().addOnCompleteListener { targetTask ->
            if (!targetTask.isSuccessful || !targetTask.result.exists()) {
                // A failed read and a missing document share this branch: the exception's message
                // is used if the read failed, otherwise the fixed not-found text.
                onComplete(null, targetTask.exception?.friendlyMessage() ?: "COMPETITION NOT FOUND")
                return@addOnCompleteListener
            }
            val target = targetTask.result
            val targetStatus = target.getString("status").orEmpty()
            val registrationOpen = when (targetType) {
                // Tournaments still take requests during CHECK_IN, but leagues only take them
                // while the status is exactly REGISTRATION_OPEN. A missing status becomes an empty
                // string and fails both.
                CompetitionJoinTargetType.TOURNAMENT -> targetStatus in setOf("REGISTRATION_OPEN", "CHECK_IN")
                CompetitionJoinTargetType.LEAGUE -> targetStatus == "REGISTRATION_OPEN"
            }
            if (!registrationOpen) {
                onComplete(null, "REGISTRATION IS NOT OPEN")
                return@addOnCompleteListener
            }
            // Only leagues fix a participant type, compared against the enum name; tournaments
            // accept both players and teams.
            if (targetType == CompetitionJoinTargetType.LEAGUE &&
                target.getString("participantType") != participantType.name) {
                onComplete(null, "THIS LEAGUE DOES NOT ACCEPT THAT PARTICIPANT TYPE")
                return@addOnCompleteListener
            }
            // Non-string entries are dropped and duplicates removed, so ["a", 3, "a"] becomes
            // ["a"]. This list is stored on the request and is what later grants director access.
            val directors = (target.get("directorUids") as? List<*>)
                .orEmpty()
                .filterIsInstance<String>()
                .distinct()
            if (directors.isEmpty()) {
                onComplete(null, "COMPETITION DIRECTOR IS NOT CONFIGURED")
                return@addOnCompleteListener
            }
            // document() with no argument generates the id on the client, so the id can go into
            // the stored fields and back to the caller before the write completes.
            val requestRef = database.collection(JOIN_REQUESTS).document()
            val now = System.currentTimeMillis()
            val request = CompetitionJoinRequest(
                requestId = requestRef.id,
                targetType = targetType,
                targetId = cleanTargetId,
                participantType = participantType,
                participantId = cleanParticipantId,
                displayName = cleanName,
                requestedDivisionId = requestedDivisionId?.trim()?.takeIf { it.isNotBlank() },
                status = CompetitionJoinStatus.PENDING,
                requestedAtMillis = now,
            )
            // Contract validation runs on the fully built request, only after the remote checks
            // have passed.
            val contractError = CompetitionJoinContract.validate(request)
            if (contractError != null) {
                onComplete(null, contractError)
                return@addOnCompleteListener
            }
            // Enums are stored by name, which is the form enumValue in storedRequestFrom parses
            // back.
            val values = hashMapOf<String, Any>(
                "requestId" to request.requestId,
                "targetType" to request.targetType.name,
                "targetId" to request.targetId,
                "participantType" to request.participantType.name,
                "participantId" to request.participantId,
                "displayName" to request.displayName,
                "requesterUid" to user.uid,
                "directorUids" to directors,
                "status" to CompetitionJoinStatus.PENDING.name,
                "requestedAtMillis" to now,
                "updatedAt" to FieldValue.serverTimestamp(),
            )
            // Added only when non-blank, so a missing division leaves the field absent rather than
            // empty.
            request.requestedDivisionId?.let { values["requestedDivisionId"] = it }
            // The new id is reported only if the write succeeded; on failure the caller gets a
            // null id and the error text.
            requestRef.set(values).addOnCompleteListener { writeTask ->
                onComplete(requestRef.id.takeIf { writeTask.isSuccessful }, writeTask.exception?.friendlyMessage())
            }
        }
    }

    fun withdraw(requestId: String, onComplete: (String?) -> Unit) {
        // Only the requester may withdraw, and only while the stored request is still pending.
        val user = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val requestRef = database.collection(JOIN_REQUESTS).document(requestId.trim())
        // Reading and updating inside one transaction means the ownership and pending checks
        // cannot interleave with a director's decision on the same document. A thrown message
        // becomes the callback error through friendlyMessage.
        database.runTransaction { transaction ->
            val snapshot = transaction.get(requestRef)
            // A nonexistent document has no requesterUid, so it also fails here.
            if (snapshot.getString("requesterUid") != user.uid) {
                throw IllegalStateException("REQUESTER ACCESS REQUIRED")
            }
            if (snapshot.getString("status") != CompetitionJoinStatus.PENDING.name) {
                throw IllegalStateException("JOIN REQUEST IS NO LONGER PENDING")
            }
            transaction.update(
                requestRef,
                mapOf(
                    "status" to "WITHDRAWN",
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
        }
            .addOnCompleteListener { onComplete(it.exception?.friendlyMessage()) }
    }

    /**
     * Pending status and director membership are checked against the item passed in, which came
     * from the caller's last snapshot, before anything is written.
     */
    fun decide(
        item: CloudCompetitionJoinRequest,
        approve: Boolean,
        onComplete: (String?) -> Unit,
    ) {
        val user = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        if (item.request.status != CompetitionJoinStatus.PENDING) {
            onComplete("JOIN REQUEST IS NO LONGER PENDING")
            return
        }
        if (user.uid !in item.directorUids) {
            onComplete("DIRECTOR ACCESS REQUIRED")
            return
        }
        val nextStatus = if (approve) CompetitionJoinStatus.APPROVED else CompetitionJoinStatus.DECLINED
        // Whether the move from the current status to APPROVED or DECLINED is allowed is decided
        // by CompetitionJoinContract.
        if (!CompetitionJoinContract.canDirectorTransition(item.request.status, nextStatus)) {
            onComplete("JOIN REQUEST TRANSITION IS INVALID")
            return
        }
        val now = System.currentTimeMillis()
        val requestRef = database.collection(JOIN_REQUESTS).document(item.request.requestId)
        // A batch commits the status change and, on approval, the participant document together,
        // so an approved request never exists without its roster row, nor the row without the
        // approval.
        val batch = database.batch()
        batch.update(
            requestRef,
            mapOf(
                "status" to nextStatus.name,
                "decidedByUid" to user.uid,
                "decidedAtMillis" to now,
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
        )
        if (approve) {
            when (item.request.targetType) {
                CompetitionJoinTargetType.TOURNAMENT -> {
                    // The entrant document is keyed through safeDocumentId, so approving the same
                    // participant again targets the same document. The merge keeps fields that are
                    // not in this map.
                    val entrantRef = database.collection(TOURNAMENTS)
                        .document(item.request.targetId)
                        .collection(TOURNAMENT_ENTRANTS)
                        .document(CloudTournamentContract.safeDocumentId(item.request.participantId))
                    val entrant = hashMapOf<String, Any>(
                        "entrantId" to item.request.participantId,
                        "displayName" to item.request.displayName,
                        "displayNameSearch" to item.request.displayName.lowercase(),
                        "checkedIn" to false,
                        "actorUid" to user.uid,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    )
                    // Exactly one of playerId or teamId is set, matching the request's participant
                    // type.
                    when (item.request.participantType) {
                        CompetitionJoinParticipantType.PLAYER -> entrant["playerId"] = item.request.participantId
                        CompetitionJoinParticipantType.TEAM -> entrant["teamId"] = item.request.participantId
                    }
                    batch.set(entrantRef, entrant, SetOptions.merge())
                }
                CompetitionJoinTargetType.LEAGUE -> {
                    val participantRef = database.collection(LEAGUES)
                        .document(item.request.targetId)
                        .collection(LEAGUE_PARTICIPANTS)
                        .document(CloudLeagueContract.safeDocumentId(item.request.participantId))
                    val participant = hashMapOf<String, Any>(
                        "participantId" to item.request.participantId,
                        "displayName" to item.request.displayName,
                        "participantType" to when (item.request.participantType) {
                            CompetitionJoinParticipantType.PLAYER -> "PLAYER"
                            CompetitionJoinParticipantType.TEAM -> "TEAM"
                        },
                        "active" to true,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    )
                    // A league participant gets a division only if one was requested.
                    item.request.requestedDivisionId?.let { participant["divisionId"] = it }
                    batch.set(participantRef, participant, SetOptions.merge())
                }
            }
        }
        // Declining writes only the status update, so the batch then holds a single write.
        batch.commit().addOnCompleteListener { onComplete(it.exception?.friendlyMessage()) }
    }

    /**
     * When signed out, the error state is reported once and null is returned with no listener
     * attached. Otherwise the caller owns the registration and must remove it.
     */
    fun observeMine(onChange: (CompetitionJoinDirectoryState) -> Unit): ListenerRegistration? {
        val user = auth.currentUser ?: run {
            onChange(CompetitionJoinDirectoryState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            return null
        }
        return database.collection(JOIN_REQUESTS)
            .whereEqualTo("requesterUid", user.uid)
            .orderBy("requestedAtMillis", Query.Direction.DESCENDING)
            .limit(MAX_REQUESTS)
            .addSnapshotListener { snapshot, error ->
                onChange(directoryState(snapshot?.documents.orEmpty(), error))
            }
    }

    fun observeForDirector(onChange: (CompetitionJoinDirectoryState) -> Unit): ListenerRegistration? {
        val user = auth.currentUser ?: run {
            onChange(CompetitionJoinDirectoryState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            return null
        }
        // Matches requests whose copied directorUids contain this user, newest first.
        return database.collection(JOIN_REQUESTS)
            .whereArrayContains("directorUids", user.uid)
            .orderBy("requestedAtMillis", Query.Direction.DESCENDING)
            .limit(MAX_REQUESTS)
            .addSnapshotListener { snapshot, error ->
                onChange(directoryState(snapshot?.documents.orEmpty(), error))
            }
    }

    private fun directoryState(
        documents: List<DocumentSnapshot>,
        error: Throwable?,
    ): CompetitionJoinDirectoryState = if (error != null) {
        CompetitionJoinDirectoryState(loading = false, errorMessage = error.friendlyMessage())
    } else {
        CompetitionJoinDirectoryState(
            requests = documents.mapNotNull { storedRequestFrom(it) }
                .sortedByDescending { it.request.requestedAtMillis },
            loading = false,
        )
    }

    private fun storedRequestFrom(document: DocumentSnapshot): CloudCompetitionJoinRequest? {
        // Falls back to the document id when the stored requestId field is missing.
        val requestId = document.getString("requestId") ?: document.id
        // Any missing or unrecognised required field makes the function return null, so that one
        // document is dropped instead of breaking the whole listener update.
        val targetType = enumValue<CompetitionJoinTargetType>(document.getString("targetType")) ?: return null
        val participantType = enumValue<CompetitionJoinParticipantType>(document.getString("participantType"))
            ?: return null
        val status = enumValue<CompetitionJoinStatus>(document.getString("status")) ?: return null
        val targetId = document.getString("targetId") ?: return null
        val participantId = document.getString("participantId") ?: return null
        val displayName = document.getString("displayName") ?: return null
        val requestedDivisionId = document.getString("requestedDivisionId")
        val requestedAt = document.getLong("requestedAtMillis") ?: return null
        val request = CompetitionJoinRequest(
            requestId = requestId,
            targetType = targetType,
            targetId = targetId,
            participantType = participantType,
            participantId = participantId,
            displayName = displayName,
            requestedDivisionId = requestedDivisionId,
            status = status,
            requestedAtMillis = requestedAt,
        )
        // Stored data is validated again with the same contract check submit uses.
        if (CompetitionJoinContract.validate(request) != null) return null
        return CloudCompetitionJoinRequest(
            request = request,
            requesterUid = document.getString("requesterUid") ?: return null,
            directorUids = (document.get("directorUids") as? List<*>).orEmpty().filterIsInstance<String>(),
            decidedByUid = document.getString("decidedByUid"),
            decidedAtMillis = document.getLong("decidedAtMillis"),
        )
    }

    /**
     * Matches the exact, case-sensitive name, so "league" or null yields null instead of throwing
     * as valueOf would.
     */
    private inline fun <reified T : Enum<T>> enumValue(raw: String?): T? {
        return enumValues<T>().firstOrNull { it.name == raw }
    }

    /**
     * A null or blank message falls back to the generic text; otherwise the message is uppercased
     * and cut to 180 characters.
     */
    private fun Throwable.friendlyMessage(): String = message
        ?.takeIf { it.isNotBlank() }
        ?.uppercase()
        ?.take(180)
        ?: "COMPETITION JOIN REQUEST FAILED"

    private companion object {
        const val JOIN_REQUESTS = "competitionJoinRequests"
        const val LEAGUES = "leagues"
        const val TOURNAMENTS = "tournaments"
        const val LEAGUE_PARTICIPANTS = "participants"
        const val TOURNAMENT_ENTRANTS = "entrants"
        /**
         * Each observer sees at most the 100 newest matching requests.
         */
        const val MAX_REQUESTS = 100L
    }
}
