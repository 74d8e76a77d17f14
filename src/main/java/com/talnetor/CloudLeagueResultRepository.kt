/*
 * Finalizes a league match result and observes standings, both stored in Firestore under one
 * league document. finalizeResult validates the input and the signed-in user. One transaction then
 * reads the league, the scheduled match, the result slot, both participant registrations and both
 * standing rows. It writes the result, the two standings, the completed match row and the league
 * timestamp. Only after the commit does it try to build a match capsule seed for player leagues
 * and upsert a "my match" assignment, folding any follow-up failures into one message for
 * onComplete. observeStandings streams ranked rows for one season and division until the returned
 * function is called.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/**
 * Atomic cloud league result boundary.
 *
 * The transaction first verifies league director authority, the league workflow state,
 * the schedule row and the registered participants. Only then does it write the
 * result, update both standings and mutate the scheduled match row into COMPLETE.
 * A duplicate finalization is rejected by the fixed result document and rolls back the whole
 * transaction, so standings can never be incremented twice. The match capsule bridge is
 * attempted only after that authoritative commit succeeds.
 */
class CloudLeagueResultRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val myMatchRepository: CloudMyMatchRepository = CloudMyMatchRepository(auth, database)
) {
    /**
     * Checks and reports failures in a fixed order: input validation, signed-in user, league ID,
     * then the transaction. A null error means the commit and every follow-up step succeeded.
     */
    fun finalizeResult(
        leagueId: String,
        input: CloudLeagueResultInput,
        onMatchCapsuleSeed: ((MatchCapsuleOfficialResultSeed) -> Unit)? = null,
        onComplete: (error: String?) -> Unit
    ) {
        // A non-null message from validateResult ends the call before any auth or Firestore
        // access.
        CloudLeagueContract.validateResult(input)?.let {
            onComplete(it)
            return
        }

        // Without a signed-in user nothing is read, because the director check needs actor.uid.
        val actor = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) {
            onComplete("LEAGUE ID IS REQUIRED")
            return
        }

        // The match row and the result document use the same safe ID derived from input.matchId,
        // so each scheduled match has exactly one result slot; the existence check on
        // resultReference depends on this pairing.
        val leagueReference = database.collection(LEAGUES).document(cleanLeagueId)
        val scheduledMatchReference = leagueReference
            .collection(MATCHES)
            .document(CloudLeagueContract.safeDocumentId(input.matchId))
        val resultReference = leagueReference
            .collection(RESULTS)
            .document(CloudLeagueContract.safeDocumentId(input.matchId))

        // Every transaction.get below comes before the first write, as Firestore transactions
        // require. Throwing aborts the transaction, and the message reaches onComplete through
        // friendlyMessage. Firestore may rerun this block on contention, which is why the capsule
        // and assignment work stays in the completion listener.
        database.runTransaction { transaction ->
            val league = transaction.get(leagueReference)
            if (!league.exists()) throw IllegalStateException("LEAGUE NOT FOUND")
            // A missing or non-list directorUids gives an empty list, so no user passes;
            // non-string entries are ignored.
            val directors = league.get("directorUids") as? List<*> ?: emptyList<Any>()
            if (actor.uid !in directors.filterIsInstance<String>()) {
                throw IllegalStateException("LEAGUE DIRECTOR AUTHORITY REQUIRED")
            }
            // A missing or unrecognized status falls back to DRAFT, which then fails the ACTIVE or
            // PLAYOFFS check.
            val status = league.enumValue("status", CloudLeagueStatus.DRAFT)
            if (status !in setOf(CloudLeagueStatus.ACTIVE, CloudLeagueStatus.PLAYOFFS)) {
                throw IllegalStateException("LEAGUE MUST BE ACTIVE OR IN PLAYOFFS")
            }

            // A missing or unknown participantType is read as TEAM.
            val participantType = league.enumValue(
                "participantType",
                CloudLeagueParticipantType.TEAM
            )
            val disciplineCode = CloudLeagueContract.canonicalDisciplineCode(
                league.getString("disciplineCode").orEmpty()
            ) ?: throw IllegalStateException("LEAGUE GAME IS INVALID")

            val scheduledMatch = transaction.get(scheduledMatchReference)
            if (!scheduledMatch.exists()) throw IllegalStateException("LEAGUE MATCH NOT FOUND")
            // A match row without a readable status is treated as SCHEDULED and may be finalized.
            val scheduledStatus = scheduledMatch.enumValue(
                "status",
                CloudLeagueMatchStatus.SCHEDULED
            )
            if (scheduledStatus == CloudLeagueMatchStatus.COMPLETE) {
                throw IllegalStateException("MATCH IS ALREADY FINALIZED")
            }
            if (scheduledStatus == CloudLeagueMatchStatus.CANCELLED) {
                throw IllegalStateException("CANCELLED MATCH CANNOT BE FINALIZED")
            }
            // The stored race must equal the submitted one. For example, stored 7 with input 9 is
            // rejected so the caller reloads the match first.
            val scheduledRaceTo = scheduledMatch.getLong("raceTo")?.toInt()
                ?: throw IllegalStateException("MATCH RACE IS MISSING")
            if (scheduledRaceTo != input.raceTo) {
                throw IllegalStateException("MATCH RACE CHANGED — REFRESH LEAGUE MATCH")
            }
            val seasonId = scheduledMatch.getString("seasonId")?.trim()?.takeIf(String::isNotBlank)
                ?: throw IllegalStateException("MATCH SEASON IS MISSING")
            val divisionId = scheduledMatch.getString("divisionId")?.trim()?.takeIf(String::isNotBlank)
                ?: throw IllegalStateException("MATCH DIVISION IS MISSING")

            // The schedule's pair of IDs is chosen by the league's participant type and
            // uppercased, so it compares with the normalized input IDs.
            val scheduledIds = when (participantType) {
                CloudLeagueParticipantType.PLAYER -> listOf(
                    requiredId(scheduledMatch, "playerOneId", "PLAYER ONE ID IS MISSING"),
                    requiredId(scheduledMatch, "playerTwoId", "PLAYER TWO ID IS MISSING")
                )
                CloudLeagueParticipantType.TEAM -> listOf(
                    requiredId(scheduledMatch, "teamOneId", "TEAM ONE ID IS MISSING"),
                    requiredId(scheduledMatch, "teamTwoId", "TEAM TWO ID IS MISSING")
                )
            }.map { it.uppercase(Locale.ROOT) }
            // The comparison is order-independent: input "b2", " a1 " gives {"B2","A1"} and
            // matches a schedule of A1 versus B2. first() and last() below follow the input order,
            // not the schedule order.
            val resultIds = setOf(
                input.participantOneId.trim().uppercase(Locale.ROOT),
                input.participantTwoId.trim().uppercase(Locale.ROOT)
            )
            if (resultIds != scheduledIds.toSet()) {
                throw IllegalStateException("RESULT PARTICIPANTS DO NOT MATCH THIS LEAGUE MATCH")
            }

            // Reading the result slot inside the transaction means a finalization that commits
            // first makes a retried run fail here.
            val existingResult = transaction.get(resultReference)
            if (existingResult.exists()) {
                throw IllegalStateException("MATCH RESULT HAS ALREADY BEEN COUNTED")
            }

            // Registrations are keyed by the safe ID of the uppercased participant ID, which is
            // the same key scheme the standings and result use.
            val p1Reference = leagueReference
                .collection(PARTICIPANTS)
                .document(CloudLeagueContract.safeDocumentId(resultIds.first()))
            val p2Reference = leagueReference
                .collection(PARTICIPANTS)
                .document(CloudLeagueContract.safeDocumentId(resultIds.last()))
            val p1 = transaction.get(p1Reference)
            val p2 = transaction.get(p2Reference)
            // Each participant must be registered, matching, of the league's type and not
            // inactive. Its registered display name replaces any name sent in the input.
            val p1Name = registeredParticipantName(p1, resultIds.first(), participantType)
            val p2Name = registeredParticipantName(p2, resultIds.last(), participantType)

            val standing1Reference = leagueReference
                .collection(STANDINGS)
                .document(standingDocumentId(seasonId, divisionId, resultIds.first()))
            val standing2Reference = leagueReference
                .collection(STANDINGS)
                .document(standingDocumentId(seasonId, divisionId, resultIds.last()))
            // A standing row may not exist yet; standingFrom then yields null, and mapNotNull
            // passes only the existing rows to applyResult.
            val standing1 = transaction.get(standing1Reference)
            val standing2 = transaction.get(standing2Reference)
            // Only the IDs and names are replaced, so scores, raceTo and winnerId keep their input
            // values.
            val canonicalResult = input.copy(
                participantOneId = resultIds.first(),
                participantTwoId = resultIds.last(),
                participantOneName = p1Name,
                participantTwoName = p2Name
            )

            val updatedRows = CloudLeagueContract.applyResult(
                listOf(standingFrom(standing1), standingFrom(standing2)).mapNotNull { it },
                canonicalResult
            )
            // If applyResult returns no row for a participant, first throws and the whole
            // transaction aborts.
            val updated1 = updatedRows.first { it.participantId == resultIds.first() }
            val updated2 = updatedRows.first { it.participantId == resultIds.last() }
            // These reads run for team leagues too, so a match row without playerOneId or
            // playerTwoId fails the transaction whatever the participant type.
            val scheduledAtMillis = scheduledMatch.getLong("scheduledAtMillis")
            val scheduledPlayerOneId =
                requiredId(scheduledMatch, "playerOneId", "PLAYER ONE ID IS MISSING")
            val scheduledPlayerTwoId =
                requiredId(scheduledMatch, "playerTwoId", "PLAYER TWO ID IS MISSING")
            val scheduledPlayerOneName = scheduledMatch.getString("playerOneName").orEmpty()
            val scheduledPlayerTwoName = scheduledMatch.getString("playerTwoName").orEmpty()
            // A blank tableId becomes null. The other optional schedule text fields become empty
            // strings.
            val scheduledTableId = scheduledMatch.getString("tableId")
                ?.trim()
                ?.takeIf(String::isNotBlank)
            val scheduledTableName = scheduledMatch.getString("tableName").orEmpty()
            val scheduledVenue = scheduledMatch.getString("venue").orEmpty()

            // The result document stores the normalized IDs and an uppercased winner ID, plus the
            // acting user. completedAt is set by the server at commit.
            transaction.set(resultReference, mapOf(
                "resultId" to CloudLeagueContract.safeDocumentId(input.matchId),
                "matchId" to input.matchId.trim(),
                "seasonId" to seasonId,
                "divisionId" to divisionId,
                "participantOneId" to canonicalResult.participantOneId,
                "participantTwoId" to canonicalResult.participantTwoId,
                "participantOneName" to canonicalResult.participantOneName,
                "participantTwoName" to canonicalResult.participantTwoName,
                "scoreOne" to canonicalResult.scoreOne,
                "scoreTwo" to canonicalResult.scoreTwo,
                "raceTo" to canonicalResult.raceTo,
                "winnerParticipantId" to canonicalResult.winnerId.trim().uppercase(Locale.ROOT),
                "disciplineCode" to disciplineCode,
                "actorUid" to actor.uid,
                "completedAt" to FieldValue.serverTimestamp()
            ))
            // set replaces each standing document with the totals returned by applyResult. It also
            // records this match as the last one counted.
            transaction.set(standing1Reference, standingValues(
                seasonId,
                divisionId,
                updated1,
                input.matchId
            ))
            transaction.set(standing2Reference, standingValues(
                seasonId,
                divisionId,
                updated2,
                input.matchId
            ))
            // update keeps the match's other schedule fields and only marks it COMPLETE with
            // scores and winner; the document was already confirmed to exist above.
            transaction.update(scheduledMatchReference, mapOf(
                "status" to CloudLeagueMatchStatus.COMPLETE.name,
                "resultParticipantOneId" to canonicalResult.participantOneId,
                "resultParticipantTwoId" to canonicalResult.participantTwoId,
                "scoreOne" to canonicalResult.scoreOne,
                "scoreTwo" to canonicalResult.scoreTwo,
                "winnerParticipantId" to canonicalResult.winnerId.trim().uppercase(Locale.ROOT),
                "completedByUid" to actor.uid,
                "completedAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ))
            // Touching the league's updatedAt lets league-level listeners notice that a result
            // landed.
            transaction.update(leagueReference, mapOf(
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // The returned value becomes task.result. It carries the schedule details that the
            // post-commit steps need without reading Firestore again.
            FinalizedLeagueResult(
                leagueId = cleanLeagueId,
                matchId = input.matchId.trim(),
                participantType = participantType,
                canonicalResult = canonicalResult,
                playerOneId = scheduledPlayerOneId,
                playerTwoId = scheduledPlayerTwoId,
                playerOneName = scheduledPlayerOneName,
                playerTwoName = scheduledPlayerTwoName,
                disciplineCode = disciplineCode,
                raceTo = scheduledRaceTo,
                tableId = scheduledTableId,
                tableName = scheduledTableName,
                venue = scheduledVenue,
                divisionId = divisionId,
                scheduledAtMillis = scheduledAtMillis
            )
        }.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // Transaction failures include the IllegalStateException messages above,
                // uppercased and cut to MAX_STABLE characters.
                onComplete(task.exception.friendlyMessage())
                return@addOnCompleteListener
            }

            val finalizedResult = task.result
            if (finalizedResult == null) {
                onComplete("LEAGUE RESULT FINALIZATION FAILED")
                return@addOnCompleteListener
            }

            // From here on the result is committed. Later failures only add warnings and never
            // undo the standings.
            var matchCapsuleSeedWarning: String? = null
            if (finalizedResult.participantType == CloudLeagueParticipantType.PLAYER) {
                // The bridge call and the caller's seed callback are wrapped separately, so either
                // failure is reported with its own prefix instead of propagating out of the
                // listener.
                runCatching {
                    MatchCapsulePlayerLeagueResultSeedBridge.fromFinalizedPlayerLeagueResult(
                        leagueId = finalizedResult.leagueId,
                        result = finalizedResult.canonicalResult,
                        playerOneId = finalizedResult.playerOneId,
                        playerTwoId = finalizedResult.playerTwoId,
                        playerOneName = finalizedResult.playerOneName,
                        playerTwoName = finalizedResult.playerTwoName,
                        disciplineCode = finalizedResult.disciplineCode,
                        tableId = finalizedResult.tableId,
                        scheduledAtMillis = finalizedResult.scheduledAtMillis
                    )
                }.fold(
                    onSuccess = { seed ->
                        runCatching {
                            onMatchCapsuleSeed?.invoke(seed)
                        }.onFailure { exception ->
                            matchCapsuleSeedWarning =
                                "MATCH CAPSULE SEED CALLBACK FAILED • " +
                                    exception.friendlyMessage()
                        }
                    },
                    onFailure = { exception ->
                        matchCapsuleSeedWarning =
                            "MATCH CAPSULE SEED FAILED • " +
                                exception.friendlyMessage()
                    }
                )
            }

            // Runs for both player and team leagues. It builds a COMPLETE assignment whose game is
            // the discipline name and whose roundLabel is the division ID.
            myMatchRepository.upsertLeagueAssignment(
                input = CloudMatchAssignmentInput(
                    assignmentId = CloudLeagueContract.assignmentId(
                        finalizedResult.leagueId,
                        finalizedResult.matchId
                    ),
                    source = CloudMatchAssignmentSource.LEAGUE,
                    sourceId = finalizedResult.leagueId,
                    matchId = finalizedResult.matchId,
                    playerOneId = finalizedResult.playerOneId,
                    playerTwoId = finalizedResult.playerTwoId,
                    playerOneName = finalizedResult.playerOneName,
                    playerTwoName = finalizedResult.playerTwoName,
                    game = CloudLeagueContract.canonicalDisciplineName(
                        finalizedResult.disciplineCode
                    ),
                    raceTo = finalizedResult.raceTo,
                    tableName = finalizedResult.tableName,
                    venue = finalizedResult.venue,
                    roundLabel = finalizedResult.divisionId,
                    scheduledAtMillis = finalizedResult.scheduledAtMillis,
                    status = CloudMatchAssignmentStatus.COMPLETE
                )
            ) { assignmentError ->
                when {
                    // Four outcomes come from two flags. For example, a successful upsert with a
                    // seed callback that threw "boom" reports "RESULT FINALIZED • MATCH CAPSULE
                    // SEED CALLBACK FAILED • BOOM". Any message starting with "RESULT FINALIZED"
                    // means the commit succeeded.
                    assignmentError == null && matchCapsuleSeedWarning == null -> onComplete(null)
                    assignmentError == null ->
                        onComplete("RESULT FINALIZED • ${matchCapsuleSeedWarning}")
                    matchCapsuleSeedWarning == null ->
                        onComplete("RESULT FINALIZED • MY MATCH REFRESH NEEDED • $assignmentError")
                    else ->
                        onComplete(
                            "RESULT FINALIZED • MY MATCH REFRESH NEEDED • " +
                                "$assignmentError • $matchCapsuleSeedWarning"
                        )
                }
            }
        }
    }

    /**
     * Returns a function that stops listening. When sign-in or the IDs are missing, it emits one
     * error state and returns a no-op.
     */
    fun observeStandings(
        leagueId: String,
        seasonId: String,
        divisionId: String,
        onChanged: (CloudLeagueStandingsState) -> Unit
    ): () -> Unit {
        if (auth.currentUser == null) {
            onChanged(
                CloudLeagueStandingsState(
                    loading = false,
                    errorMessage = "SIGN IN REQUIRED"
                )
            )
            return {}
        }
        val cleanLeagueId = leagueId.trim()
        val cleanSeasonId = seasonId.trim()
        val cleanDivisionId = divisionId.trim()
        if (cleanLeagueId.isBlank() || cleanSeasonId.isBlank() || cleanDivisionId.isBlank()) {
            onChanged(
                CloudLeagueStandingsState(
                    loading = false,
                    errorMessage = "LEAGUE, SEASON AND DIVISION ARE REQUIRED"
                )
            )
            return {}
        }
        // A loading state is emitted before the first snapshot arrives.
        onChanged(CloudLeagueStandingsState(loading = true))
        // Only rows whose stored seasonId and divisionId equal the trimmed arguments are streamed.
        val registration = database.collection(LEAGUES).document(cleanLeagueId)
            .collection(STANDINGS)
            .whereEqualTo("seasonId", cleanSeasonId)
            .whereEqualTo("divisionId", cleanDivisionId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    onChanged(CloudLeagueStandingsState(loading = false, errorMessage = error.friendlyMessage()))
                    return@addSnapshotListener
                }
                // A null snapshot yields an empty list. Rows without a participant ID or display
                // name are dropped before rankStandings orders them.
                val rows = snapshot?.documents.orEmpty().mapNotNull(::standingFrom)
                onChanged(
                    CloudLeagueStandingsState(CloudLeagueContract.rankStandings(rows), false, null)
                )
            }
        // Callers must invoke the returned function to remove the Firestore listener.
        return { registration.remove() }
    }

    /**
     * Applies its checks in order and returns the trimmed registered display name, or throws an
     * IllegalStateException that aborts the enclosing transaction.
     */
    private fun registeredParticipantName(
        document: DocumentSnapshot,
        expectedParticipantId: String,
        expectedType: CloudLeagueParticipantType
    ): String {
        if (!document.exists()) {
            throw IllegalStateException("LEAGUE PARTICIPANT $expectedParticipantId IS NOT REGISTERED")
        }
        // The stored participantId is normalized the same way as the expected ID, so "a1 " matches
        // "A1".
        if (document.getString("participantId")?.trim()?.uppercase(Locale.ROOT) != expectedParticipantId) {
            throw IllegalStateException("LEAGUE PARTICIPANT ID DOES NOT MATCH")
        }
        // A registration without a participantType defaults to the expected type and therefore
        // passes.
        val documentType = document.enumValue("participantType", expectedType)
        if (documentType != expectedType) {
            throw IllegalStateException("LEAGUE PARTICIPANT TYPE DOES NOT MATCH")
        }
        // Only an explicit false rejects; a missing active flag counts as active.
        if (document.getBoolean("active") == false) {
            throw IllegalStateException("LEAGUE PARTICIPANT IS INACTIVE")
        }
        // The name must be at least two characters after trimming, so "A" is rejected.
        return document.getString("displayName")?.trim()?.takeIf { it.length >= 2 }
            ?: throw IllegalStateException("LEAGUE PARTICIPANT NAME IS MISSING")
    }

    /**
     * Returns null for a missing document or one lacking a participant ID or display name. Missing
     * counters read as 0, so a sparse row still ranks.
     */
    private fun standingFrom(document: DocumentSnapshot): CloudLeagueStandingRow? {
        if (!document.exists()) return null
        val participantId = document.getString("participantId")
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }
            ?: return null
        val displayName = document.getString("displayName")?.trim()?.takeIf { it.isNotBlank() }
            ?: return null
        return CloudLeagueStandingRow(
            participantId = participantId,
            displayName = displayName,
            played = document.intValue("played"),
            wins = document.intValue("wins"),
            losses = document.intValue("losses"),
            pointsFor = document.intValue("pointsFor"),
            pointsAgainst = document.intValue("pointsAgainst"),
            standingPoints = document.intValue("standingPoints")
        )
    }

    /**
     * Builds the full standing document, including pointDifferential as computed by the row.
     * lastMatchId is trimmed to match the stored matchId.
     */
    private fun standingValues(
        seasonId: String,
        divisionId: String,
        row: CloudLeagueStandingRow,
        lastMatchId: String
    ): Map<String, Any> = mapOf(
        "seasonId" to seasonId,
        "divisionId" to divisionId,
        "participantId" to row.participantId,
        "displayName" to row.displayName,
        "played" to row.played,
        "wins" to row.wins,
        "losses" to row.losses,
        "pointsFor" to row.pointsFor,
        "pointsAgainst" to row.pointsAgainst,
        "pointDifferential" to row.pointDifferential,
        "standingPoints" to row.standingPoints,
        "lastMatchId" to lastMatchId.trim(),
        "updatedAt" to FieldValue.serverTimestamp()
    )

    /**
     * Joins the trimmed parts with "--" before making the ID safe. For example, season "S1",
     * division "D2" and participant "A1" give the raw key "S1--D2--A1", so one participant has a
     * separate standing per season and division.
     */
    private fun standingDocumentId(
        seasonId: String,
        divisionId: String,
        participantId: String
    ): String {
        val rawKey = listOf(
            seasonId.trim(),
            divisionId.trim(),
            participantId.trim()
        ).joinToString("--")
        return CloudLeagueContract.safeDocumentId(rawKey)
    }

    /**
     * Returns the trimmed, uppercased field value, or throws with the given message when it is
     * absent or blank.
     */
    private fun requiredId(document: DocumentSnapshot, field: String, errorMessage: String): String =
        document.getString(field)?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(errorMessage)

    // Looks the stored name up among the fallback's enum constants; unknown names yield the fallback.
    private fun <T : Enum<T>> DocumentSnapshot.enumValue(field: String, fallback: T): T =
        fallback.declaringJavaClass.enumConstants?.firstOrNull { it.name == getString(field) } ?: fallback

    /**
     * A missing or non-numeric field reads as 0; stored Long values are narrowed with toInt.
     */
    private fun DocumentSnapshot.intValue(field: String): Int =
        getLong(field)?.toInt() ?: 0

    /**
     * Carries the committed data out of the transaction. The player fields come from the scheduled
     * match row, not from the participant registry.
     */
    private data class FinalizedLeagueResult(
        val leagueId: String,
        val matchId: String,
        val participantType: CloudLeagueParticipantType,
        val canonicalResult: CloudLeagueResultInput,
        val playerOneId: String,
        val playerTwoId: String,
        val playerOneName: String,
        val playerTwoName: String,
        val disciplineCode: String,
        val raceTo: Int,
        val tableId: String?,
        val tableName: String,
        val venue: String,
        val divisionId: String,
        val scheduledAtMillis: Long?
    )

    /**
     * A null throwable or blank message gives the generic text. Otherwise the message is
     * uppercased and cut to the first MAX_STABLE characters.
     */
    private fun Throwable?.friendlyMessage(): String =
        this?.message?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)?.take(MAX_STABLE)
            ?: "CLOUD LEAGUE RESULT REQUEST FAILED"

    /**
     * Collection names under each league document, plus the length cap for messages shown to
     * callers.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val PARTICIPANTS = "participants"
        const val MATCHES = "matches"
        const val STANDINGS = "standings"
        const val RESULTS = "results"
        const val MAX_STABLE = 180
    }
}
