/*
 * Lets a league director record the final score of one player match inside a team league fixture.
 * finalizeChildResult checks the input and sign-in, then runs one Firestore transaction. The
 * transaction reads the league, the child match and its parent fixture, checks authority, statuses
 * and identities, and writes the completed match and the fixture's completed-match list. Values
 * read inside the transaction come out in a FinalizedTeamChildResult. After commit, that snapshot
 * feeds the match capsule seed callback and the assignment upsert through CloudMyMatchRepository.
 * Every outcome reaches the caller through onComplete as an upper-case message, or null when every
 * step succeeded.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudLeagueTeamChildResultRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val myMatchRepository: CloudMyMatchRepository = CloudMyMatchRepository(auth, database)
) {
    /**
     * Carries everything read inside the transaction out to the post-commit steps, so they never
     * read the documents again.
     */
    private data class FinalizedTeamChildResult(
        val assignment: CloudMatchAssignmentInput,
        val result: CloudLeagueTeamChildResultInput,
        val playerOneId: String,
        val playerTwoId: String,
        val playerOneName: String,
        val playerTwoName: String,
        val disciplineCode: String,
        val tableId: String?,
        val scheduledAtMillis: Long?
    )

    /**
     * onComplete gets an error with nothing written if a check or the transaction fails. It gets a
     * message starting "CHILD RESULT FINALIZED" when the score is stored but the seed or
     * assignment step failed.
     */
    fun finalizeChildResult(
        leagueId: String,
        input: CloudLeagueTeamChildResultInput,
        onMatchCapsuleSeed: ((MatchCapsuleOfficialResultSeed) -> Unit)? = null,
        onComplete: (String?) -> Unit
    ) {
        /**
         * Input validation runs before any auth or database access, so a malformed input costs no
         * reads.
         */
        CloudLeagueTeamChildResultContract.validate(input)?.let { error ->
            onComplete(error)
            return
        }

        val user = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }

        /**
         * The trimmed id is used for the document path, the assignment id and the seed, so " L1 "
         * and "L1" address the same league.
         */
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) {
            onComplete("LEAGUE ID IS REQUIRED")
            return
        }

        val leagueRef = database.collection(LEAGUES).document(cleanLeagueId)
        val matchRef = leagueRef
            .collection(MATCHES)
            .document(CloudLeagueContract.safeDocumentId(input.matchId))

        /**
         * All reads happen before any write, as Firestore transactions require. The lambda may be
         * rerun on contention, so it only reads through the transaction. Any IllegalStateException
         * thrown here aborts the transaction with nothing written, and its message reaches
         * onComplete through friendlyMessage.
         */
        database.runTransaction { transaction ->
            val league = transaction.get(leagueRef)
            val match = transaction.get(matchRef)
            if (!league.exists()) throw IllegalStateException("LEAGUE NOT FOUND")
            if (!match.exists()) throw IllegalStateException("TEAM CHILD MATCH NOT FOUND")

            // Non-string entries are dropped. A missing directorUids field gives an empty list,
            // which rejects every user.
            val directors = (league.get("directorUids") as? List<*>)?.filterIsInstance<String>().orEmpty()
            if (user.uid !in directors) {
                throw IllegalStateException("LEAGUE DIRECTOR AUTHORITY REQUIRED")
            }

            // A missing or unrecognised status falls back to DRAFT, which fails this check.
            val leagueStatus = league.enumValue("status", CloudLeagueStatus.DRAFT)
            if (leagueStatus !in setOf(CloudLeagueStatus.ACTIVE, CloudLeagueStatus.PLAYOFFS)) {
                throw IllegalStateException("LEAGUE MUST BE ACTIVE OR IN PLAYOFFS")
            }

            // Unlike status, a missing participantType defaults to TEAM and passes; only an
            // explicit other type is rejected.
            val participantType = league.enumValue("participantType", CloudLeagueParticipantType.TEAM)
            if (participantType != CloudLeagueParticipantType.TEAM) {
                throw IllegalStateException("TEAM CHILD RESULT REQUIRES A TEAM LEAGUE")
            }

            // The document is reached through safeDocumentId, so its stored matchId must still
            // equal the trimmed input id. A match without that field is compared by its document
            // id.
            val storedMatchId = match.getString("matchId") ?: match.id
            if (storedMatchId != input.matchId.trim()) {
                throw IllegalStateException("TEAM CHILD MATCH IDENTITY DOES NOT MATCH")
            }

            // A blank parentFixtureId counts as missing.
            val parentFixtureId = match.getString("parentFixtureId")
                ?.trim()
                ?.ifBlank { null }
                ?: throw IllegalStateException("TEAM CHILD MATCH HAS NO PARENT FIXTURE")
            val fixtureRef = leagueRef
                .collection(FIXTURES)
                .document(CloudLeagueContract.safeDocumentId(parentFixtureId))
            val fixture = transaction.get(fixtureRef)
            if (!fixture.exists()) throw IllegalStateException("PARENT TEAM FIXTURE NOT FOUND")
            // A missing fixture status falls back to DRAFT and is rejected along with CANCELLED
            // and COMPLETE.
            val fixtureStatus = fixture.enumValue("status", CloudLeagueFixtureStatus.DRAFT)
            if (fixtureStatus in setOf(
                    CloudLeagueFixtureStatus.DRAFT,
                    CloudLeagueFixtureStatus.CANCELLED,
                    CloudLeagueFixtureStatus.COMPLETE
                )
            ) {
                throw IllegalStateException("PARENT TEAM NIGHT IS NOT OPEN FOR RESULTS")
            }

            // requiredString trims both sides, and the team ids are then compared ignoring case.
            val authoritativeHome = match.requiredString("teamOneId", "HOME TEAM ID IS MISSING")
            val authoritativeAway = match.requiredString("teamTwoId", "AWAY TEAM ID IS MISSING")
            val fixtureHome = fixture.requiredString(
                "homeParticipantId",
                "PARENT HOME TEAM ID IS MISSING"
            )
            val fixtureAway = fixture.requiredString(
                "awayParticipantId",
                "PARENT AWAY TEAM ID IS MISSING"
            )
            if (!authoritativeHome.equals(fixtureHome, ignoreCase = true) ||
                !authoritativeAway.equals(fixtureAway, ignoreCase = true)
            ) {
                throw IllegalStateException("TEAM CHILD MATCH DOES NOT BELONG TO THIS PARENT FIXTURE")
            }

            // Players come from the stored match, not from the input, so the result is always
            // attributed to the scheduled players.
            val finalPlayerOneId = match.requiredString("playerOneId", "PLAYER ONE ID IS MISSING")
            val finalPlayerTwoId = match.requiredString("playerTwoId", "PLAYER TWO ID IS MISSING")
            val finalPlayerOneName = match.requiredString("playerOneName", "PLAYER ONE NAME IS MISSING")
            val finalPlayerTwoName = match.requiredString("playerTwoName", "PLAYER TWO NAME IS MISSING")
            val disciplineCode = league.getString("disciplineCode").orEmpty()
            val tableId = match.getString("tableId")?.trim()?.takeIf { it.isNotBlank() }
            val scheduledAtMillis = match.getLong("scheduledAtMillis")
            // A race length that differs from the stored one means the client worked from stale
            // data. For example, a stored 7 against an input 9 is rejected.
            val storedRaceTo = match.getLong("raceTo")
                ?.toInt()
                ?: throw IllegalStateException("TEAM CHILD MATCH RACE IS MISSING")
            if (storedRaceTo != input.raceTo) {
                throw IllegalStateException("MATCH RACE CHANGED — REFRESH TEAM NIGHT")
            }

            val currentStatus = match.enumValue("status", CloudLeagueMatchStatus.SCHEDULED)
            // A higher scoreOne wins for player one, otherwise player two. For example, 7–5 picks
            // playerOne and 4–7 picks playerTwo.
            val winnerId = if (input.scoreOne > input.scoreTwo) {
                finalPlayerOneId
            } else {
                finalPlayerTwoId
            }

            // Both branches still return a FinalizedTeamChildResult, so an accepted resubmission
            // repeats the seed and assignment steps after commit.
            if (currentStatus == CloudLeagueMatchStatus.COMPLETE) {
                // Re-submitting the identical result is accepted without writing again.
                val sameResult = match.getString("resultKind") == RESULT_KIND &&
                    match.getLong("scoreOne")?.toInt() == input.scoreOne &&
                    match.getLong("scoreTwo")?.toInt() == input.scoreTwo
                if (!sameResult) {
                    throw IllegalStateException("TEAM CHILD MATCH IS ALREADY FINALIZED")
                }
            } else {
                // Which non-complete statuses qualify is decided by canFinalize; the message names
                // READY, LIVE and PAUSED.
                if (!CloudLeagueTeamChildResultContract.canFinalize(currentStatus)) {
                    throw IllegalStateException("TEAM CHILD MATCH MUST BE READY, LIVE OR PAUSED")
                }
                // The winning player id is written as both winnerPlayerId and winnerParticipantId.
                transaction.update(
                    matchRef,
                    mapOf(
                        "status" to CloudLeagueMatchStatus.COMPLETE.name,
                        "resultKind" to RESULT_KIND,
                        "scoreOne" to input.scoreOne,
                        "scoreTwo" to input.scoreTwo,
                        "winnerPlayerId" to winnerId,
                        "winnerParticipantId" to winnerId,
                        "completedByUid" to user.uid,
                        "completedAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                // arrayUnion adds the id only if absent, so a retried commit never duplicates it.
                // The fixture's own status is left unchanged here.
                transaction.update(
                    fixtureRef,
                    mapOf(
                        "completedChildMatchIds" to
                            FieldValue.arrayUnion(input.matchId.trim()),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
            }

            // The lambda's last expression becomes the task result read in the completion
            // listener.
            FinalizedTeamChildResult(
                assignment = CloudMatchAssignmentInput(
                    assignmentId = CloudLeagueContract.assignmentId(cleanLeagueId, input.matchId.trim()),
                    source = CloudMatchAssignmentSource.LEAGUE,
                    sourceId = cleanLeagueId,
                    matchId = input.matchId.trim(),
                    playerOneId = finalPlayerOneId,
                    playerTwoId = finalPlayerTwoId,
                    playerOneName = finalPlayerOneName,
                    playerTwoName = finalPlayerTwoName,
                    game = CloudLeagueContract.canonicalDisciplineName(disciplineCode),
                    raceTo = storedRaceTo,
                    tableName = match.getString("tableName").orEmpty(),
                    venue = match.getString("venue").orEmpty(),
                    roundLabel = "TEAM NIGHT • ${match.getString("divisionId").orEmpty()}",
                    scheduledAtMillis = scheduledAtMillis,
                    status = CloudMatchAssignmentStatus.COMPLETE
                ),
                playerOneId = finalPlayerOneId,
                playerTwoId = finalPlayerTwoId,
                playerOneName = finalPlayerOneName,
                playerTwoName = finalPlayerTwoName,
                result = input,
                disciplineCode = disciplineCode,
                tableId = tableId,
                scheduledAtMillis = scheduledAtMillis
            )
        }
            .addOnCompleteListener { transaction ->
            if (!transaction.isSuccessful) {
                // The transaction failed, so nothing was written and the thrown check message is
                // reported.
                onComplete(friendlyMessage(transaction.exception))
                return@addOnCompleteListener
            }
            val finalized = transaction.result ?: run {
                onComplete("TEAM CHILD RESULT FINALIZATION FAILED")
                return@addOnCompleteListener
            }
            // The score is already committed here. A throw while building the seed is caught, so
            // the assignment upsert below still runs.
            val seedResult = runCatching {
                MatchCapsuleTeamLeagueChildResultSeedBridge.fromFinalizedTeamChildResult(
                    leagueId = cleanLeagueId,
                    result = finalized.result,
                    playerOneId = finalized.playerOneId,
                    playerTwoId = finalized.playerTwoId,
                    playerOneName = finalized.playerOneName,
                    playerTwoName = finalized.playerTwoName,
                    disciplineCode = finalized.disciplineCode,
                    tableId = finalized.tableId,
                    scheduledAtMillis = finalized.scheduledAtMillis
                )
            }
            // The warning is null when the seed was built and the callback was absent or returned
            // normally. Otherwise it carries the upper-cased cause.
            val matchCapsuleSeedWarning = seedResult.fold(
                onSuccess = { seed ->
                    runCatching { onMatchCapsuleSeed?.invoke(seed) }
                        .exceptionOrNull()
                        ?.let { "MATCH CAPSULE SEED CALLBACK FAILED • ${friendlyMessage(it)}" }
                },
                onFailure = { "MATCH CAPSULE SEED FAILED • ${friendlyMessage(it)}" }
            )
            // The upsert runs whatever the seed outcome, and the four branches merge both failures
            // into one message after the committed result.
            myMatchRepository.upsertLeagueAssignment(finalized.assignment) { assignmentError ->
                when {
                    assignmentError == null && matchCapsuleSeedWarning == null -> onComplete(null)
                    assignmentError == null -> onComplete(
                        "CHILD RESULT FINALIZED • $matchCapsuleSeedWarning"
                    )
                    matchCapsuleSeedWarning == null -> onComplete(
                        "CHILD RESULT FINALIZED • MY MATCH REFRESH NEEDED • $assignmentError"
                    )
                    else -> onComplete(
                        "CHILD RESULT FINALIZED • MY MATCH REFRESH NEEDED • " +
                            "$assignmentError • $matchCapsuleSeedWarning"
                    )
                }
            }
        }
    }

    /**
     * Returns the trimmed value or throws; inside the transaction the throw aborts it with the
     * given message.
     */
    private fun DocumentSnapshot.requiredString(field: String, message: String): String {
        return getString(field)?.trim()?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(message)
    }

    /**
     * Matching is exact and case-sensitive, so "active" falls back rather than mapping to ACTIVE.
     */
    private inline fun <reified T : Enum<T>> DocumentSnapshot.enumValue(field: String, fallback: T): T {
        val value = getString(field) ?: return fallback
        return enumValues<T>().firstOrNull { it.name == value } ?: fallback
    }

    /**
     * Upper-cases with Locale.ROOT so the text does not change with device locale, and caps it at
     * 220 characters. A null error or blank message gives the generic failure text.
     */
    private fun friendlyMessage(error: Throwable?): String {
        return error?.message
            ?.takeIf { it.isNotBlank() }
            ?.uppercase(Locale.ROOT)
            ?.take(220)
            ?: "TEAM CHILD RESULT FINALIZATION FAILED"
    }

    /**
     * RESULT_KIND is stored as the match's resultKind and compared when a completed match is
     * resubmitted.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val MATCHES = "matches"
        const val FIXTURES = "fixtures"
        const val RESULT_KIND = "TEAM_CHILD"
    }
}
