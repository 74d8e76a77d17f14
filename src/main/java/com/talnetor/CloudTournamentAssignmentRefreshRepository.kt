/*
 * Builds the My Match assignment for one tournament match from Firestore data and passes it to
 * CloudMyMatchRepository to be upserted. refreshOne reads the match, then each entrant in turn,
 * then the tournament document. It reports through onComplete either an uppercase error string or
 * null. Null also covers skipped cases, where a match slot is empty or productionPlayerId rejects
 * an entrant, and in those cases nothing is written. refreshMany runs refreshOne one id after
 * another and reports only the first error; assignmentInputFrom maps the fetched snapshots into
 * the upsert input.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Refreshes the My Match assignment projection for published tournament matches.
 *
 * Only entrants that resolve to production players on both sides produce an assignment.
 */
class CloudTournamentAssignmentRefreshRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Built from this class's own auth and database, so the upsert uses the same Firestore
     * instance as the reads.
     */
    private val myMatchRepository = CloudMyMatchRepository(auth, database)

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        const val ENTRANTS = "entrants"
    }

    fun refreshOne(
        tournamentId: String,
        matchId: String,
        onComplete: (String?) -> Unit
    ) {
        // This check runs before any read, so a signed-out caller gets the error right away and no
        // Firestore request is made.
        if (auth.currentUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }

        val tournament = database.collection(TOURNAMENTS).document(tournamentId)
        tournament.collection(MATCHES)
            .document(CloudTournamentContract.safeDocumentId(matchId))
            .get()
            .addOnCompleteListener { matchTask ->
                if (!matchTask.isSuccessful) {
                    // The exception message is cut to 160 characters and uppercased to match the
                    // fixed error strings; a failure with no message falls back to the fixed text.
                    onComplete(matchTask.exception?.localizedMessage?.take(160)?.uppercase() ?: "MATCH ASSIGNMENT REFRESH FAILED")
                    return@addOnCompleteListener
                }
                val matchDocument = matchTask.result
                if (!matchDocument.exists()) {
                    onComplete("MATCH NOT FOUND DURING ASSIGNMENT REFRESH")
                    return@addOnCompleteListener
                }

                val playerOneEntrantId = matchDocument.getString("playerOneEntrantId")?.trim()?.takeIf(String::isNotBlank)
                val playerTwoEntrantId = matchDocument.getString("playerTwoEntrantId")?.trim()?.takeIf(String::isNotBlank)
                // A match whose slots are not both filled yet counts as success with nothing
                // written, so refreshMany records no error for it.
                if (playerOneEntrantId == null || playerTwoEntrantId == null) {
                    onComplete(null)
                    return@addOnCompleteListener
                }

                val entrantCollection = tournament.collection(ENTRANTS)
                entrantCollection.document(CloudTournamentContract.safeDocumentId(playerOneEntrantId))
                    .get()
                    .addOnCompleteListener { playerOneTask ->
                        if (!playerOneTask.isSuccessful) {
                            onComplete("PLAYER ONE ASSIGNMENT REFRESH FAILED")
                            return@addOnCompleteListener
                        }
                        // The second entrant is read only after the first read succeeds, so a
                        // first-entrant failure never starts the second read.
                        entrantCollection.document(CloudTournamentContract.safeDocumentId(playerTwoEntrantId))
                            .get()
                            .addOnCompleteListener { playerTwoTask ->
                                if (!playerTwoTask.isSuccessful) {
                                    onComplete("PLAYER TWO ASSIGNMENT REFRESH FAILED")
                                    return@addOnCompleteListener
                                }
                                val playerOne = playerOneTask.result
                                val playerTwo = playerTwoTask.result
                                val playerOneId = CloudTournamentMyMatchBridge.productionPlayerId(playerOne.getString("playerId"))
                                val playerTwoId = CloudTournamentMyMatchBridge.productionPlayerId(playerTwo.getString("playerId"))
                                if (playerOneId == null || playerTwoId == null) {
                                    // No assignment is written unless both entrants are production players.
                                    onComplete(null)
                                    return@addOnCompleteListener
                                }

                                tournament.get().addOnCompleteListener { tournamentTask ->
                                    if (!tournamentTask.isSuccessful) {
                                        onComplete("TOURNAMENT ASSIGNMENT REFRESH FAILED")
                                        return@addOnCompleteListener
                                    }
                                    val tournamentDocument = tournamentTask.result
                                    // A tournament with no disciplineCode is treated as REAL8
                                    // before the name is made canonical.
                                    val game = CloudTournamentContract.canonicalDisciplineName(tournamentDocument.getString("disciplineCode") ?: "REAL8")
                                    val venue = tournamentDocument.getString("venue").orEmpty()
                                    val input = assignmentInputFrom(
                                        tournamentId = tournamentId,
                                        match = matchDocument,
                                        playerOneId = playerOneId,
                                        playerTwoId = playerTwoId,
                                        playerOneFallback = playerOne,
                                        playerTwoFallback = playerTwo,
                                        venue = venue,
                                        game = game
                                    )
                                    // onComplete is handed straight to the upsert, so the caller's
                                    // result is whatever that write reports.
                                    myMatchRepository.upsertTournamentAssignment(input, onComplete)
                                }
                            }
                    }
            }
    }

    fun refreshMany(
        tournamentId: String,
        matchIds: List<String>,
        onComplete: (String?) -> Unit
    ) {
        // Ids are trimmed before distinct, so " m1" and "m1" collapse into one refresh. A list
        // with only blank ids completes at once with null.
        val uniqueIds = matchIds.map(String::trim).filter(String::isNotBlank).distinct()
        if (uniqueIds.isEmpty()) {
            onComplete(null)
            return
        }
        // Each step starts from the previous step's callback, so refreshes run strictly one at a
        // time. An error does not stop the remaining ids. Only the earliest non-null error is
        // kept: results null, "A", "B" end with onComplete("A").
        fun refreshNext(index: Int, firstError: String?) {
            if (index >= uniqueIds.size) {
                onComplete(firstError)
                return
            }
            refreshOne(tournamentId, uniqueIds[index]) { error ->
                refreshNext(index + 1, firstError ?: error)
            }
        }
        refreshNext(0, null)
    }

    private fun assignmentInputFrom(
        tournamentId: String,
        match: DocumentSnapshot,
        playerOneId: String,
        playerTwoId: String,
        playerOneFallback: DocumentSnapshot,
        playerTwoFallback: DocumentSnapshot,
        venue: String,
        game: String
    ): CloudMatchAssignmentInput {
        // When the match has no matchId field, the document id is used; the assignment id is
        // derived from this value.
        val tournamentMatchId = match.getString("matchId") ?: match.id
        // A missing status and a string that names no enum constant both become WAITING instead of
        // failing the refresh.
        val status = runCatching {
            CloudTournamentMatchStatus.valueOf(match.getString("status") ?: "WAITING")
        }.getOrDefault(CloudTournamentMatchStatus.WAITING)
        // Venue and table ids are only passed on when both are present.
        val officialVenueId = match.getString("venueId").orEmpty().trim()
        val officialTableId = match.getString("tableId").orEmpty().trim()
        // For example, venueId "v1" with a blank tableId gives an empty venueId and an empty
        // tableId in the input.
        val stableIdsComplete = officialVenueId.isNotBlank() && officialTableId.isNotBlank()
        // A player name stored on the match is used only if it has at least two characters after
        // trimming; otherwise the entrant's displayName is used, or an empty string. A missing
        // raceTo becomes 0.
        return CloudMatchAssignmentInput(
            assignmentId = CloudTournamentMyMatchBridge.assignmentId(tournamentId, tournamentMatchId),
            source = CloudMatchAssignmentSource.TOURNAMENT,
            sourceId = tournamentId,
            matchId = tournamentMatchId,
            playerOneId = playerOneId,
            playerTwoId = playerTwoId,
            playerOneName = match.getString("playerOneName")?.takeIf { it.trim().length >= 2 } ?: playerOneFallback.getString("displayName").orEmpty(),
            playerTwoName = match.getString("playerTwoName")?.takeIf { it.trim().length >= 2 } ?: playerTwoFallback.getString("displayName").orEmpty(),
            game = game,
            raceTo = match.getLong("raceTo")?.toInt() ?: 0,
            tableName = match.getString("tableName").orEmpty(),
            venue = venue,
            roundLabel = match.getString("roundLabel").orEmpty(),
            status = CloudTournamentMyMatchBridge.assignmentStatus(status),
            venueId = if (stableIdsComplete) officialVenueId else "",
            tableId = if (stableIdsComplete) officialTableId else ""
        )
    }
}
