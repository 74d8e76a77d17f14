/*
 * Writes a match capsule to Firestore only after checking it, inside one transaction, against the
 * tournament, its completed match record and both entrant documents. persistInitial trims the ids
 * and runs the database-free checks in CloudTournamentMatchCapsulePersistence.validateInitial. It
 * then builds document references and starts a transaction that does every read before its single
 * write, as Firestore transactions require. Any mismatch is thrown with error, which fails the
 * task without writing anything. The completion listener turns that task into a null result or a
 * short uppercase message for onComplete.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/**
 * Persists an immutable Match Capsule keyed to the completed cloud tournament match.
 */
class CloudTournamentMatchCapsuleRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    /**
     * Each path ends in one onComplete call. A message means failure. Null means success, whether
     * the capsule was just written or an identical one already existed.
     */
    fun persistInitial(
        tournamentId: String,
        matchId: String,
        capsule: MatchCapsule,
        onComplete: (String?) -> Unit,
    ) {
        // With no signed-in user it returns before any Firestore access. The user's uid is later
        // stored in the payload.
        val user = auth.currentUser ?: return onComplete("SIGN IN REQUIRED")
        val safeTournamentId = tournamentId.trim()
        val safeMatchId = matchId.trim()
        // A non-null message from the pre-checks ends the call before any reference is built.
        CloudTournamentMatchCapsulePersistence.validateInitial(
            safeTournamentId,
            safeMatchId,
            capsule,
        )?.let { return onComplete(it) }

        val tournamentRef = database.collection(TOURNAMENTS).document(safeTournamentId)
        // The match and capsule ids pass through safeDocumentId, while the tournament id is used
        // as trimmed.
        val matchRef = tournamentRef.collection(MATCHES)
            .document(CloudTournamentContract.safeDocumentId(safeMatchId))
        val capsuleRef = tournamentRef.collection(MATCH_CAPSULES)
            .document(CloudTournamentContract.safeDocumentId(capsule.capsuleId.trim()))

        // Inside this lambda, error throws and fails the transaction task, so no capsule is
        // written. The exception then reaches friendlyMessage in the listener.
        database.runTransaction { transaction ->
            val tournament = transaction.get(tournamentRef)
            if (!tournament.exists()) error("TOURNAMENT NOT FOUND")
            val tournamentName = tournament.getString("name")?.trim().orEmpty()
            if (tournamentName.isBlank()) {
                error("MATCH CAPSULE REQUIRES AUTHORITATIVE TOURNAMENT NAME")
            }

            val match = transaction.get(matchRef)
            if (!match.exists()) error("MATCH NOT FOUND")
            // Only a match whose status string is exactly "COMPLETE" can receive a capsule.
            if (match.getString("status") != "COMPLETE") {
                error("MATCH CAPSULE PERSISTENCE REQUIRES A COMPLETE MATCH")
            }

            // The capsule clocks must equal the server-authored timestamps on the match record.
            val startedAtMillis = match.getTimestamp(STARTED_AT)?.toDate()?.time
                ?: error("MATCH CAPSULE REQUIRES SERVER-AUTHORED TOURNAMENT START TIME")
            val completedAtMillis = match.getTimestamp(COMPLETED_AT)?.toDate()?.time
                ?: error("MATCH CAPSULE REQUIRES SERVER-AUTHORED TOURNAMENT COMPLETION TIME")
            val publishedAtMillis = match.getTimestamp(MATCH_CAPSULE_PUBLISHED_AT)?.toDate()?.time
                ?: error("MATCH CAPSULE REQUIRES SERVER-AUTHORED PUBLICATION TIME")
            // Compares milliseconds exactly. Each server Timestamp is reduced by toDate().time, so
            // its sub-millisecond part is dropped before comparison.
            if (capsule.startedAtMillis != startedAtMillis ||
                capsule.endedAtMillis != completedAtMillis ||
                capsule.publishedAtMillis != publishedAtMillis
            ) {
                error("MATCH CAPSULE CLOCKS DO NOT MATCH AUTHORITATIVE TOURNAMENT TIMELINE")
            }

            // Stored scores are read as Long and narrowed with toInt before being compared with
            // the capsule's Int scores.
            val playerOneScore = match.getLong("playerOneScore")?.toInt()
                ?: error("AUTHORITATIVE TOURNAMENT RESULT IS MISSING PLAYER ONE SCORE")
            val playerTwoScore = match.getLong("playerTwoScore")?.toInt()
                ?: error("AUTHORITATIVE TOURNAMENT RESULT IS MISSING PLAYER TWO SCORE")
            if (playerOneScore != capsule.playerOne.score ||
                playerTwoScore != capsule.playerTwo.score
            ) {
                error("MATCH CAPSULE SCORE DOES NOT MATCH AUTHORITATIVE TOURNAMENT RESULT")
            }

            val playerOneEntrantId = match.getString("playerOneEntrantId")?.trim().orEmpty()
            val playerTwoEntrantId = match.getString("playerTwoEntrantId")?.trim().orEmpty()
            if (playerOneEntrantId.isBlank() || playerTwoEntrantId.isBlank()) {
                error("MATCH CAPSULE REQUIRES TWO TOURNAMENT ENTRANTS")
            }

            val entrants = tournamentRef.collection(ENTRANTS)
            val playerOneEntrant = transaction.get(
                entrants.document(CloudTournamentContract.safeDocumentId(playerOneEntrantId)),
            )
            val playerTwoEntrant = transaction.get(
                entrants.document(CloudTournamentContract.safeDocumentId(playerTwoEntrantId)),
            )
            if (!playerOneEntrant.exists() || !playerTwoEntrant.exists()) {
                error("MATCH CAPSULE TOURNAMENT ENTRANT WAS NOT FOUND")
            }

            val authoritativePlayerOneId = playerOneEntrant.getString("playerId")
                ?.trim()
                ?.uppercase(Locale.ROOT)
                .orEmpty()
            val authoritativePlayerTwoId = playerTwoEntrant.getString("playerId")
                ?.trim()
                ?.uppercase(Locale.ROOT)
                .orEmpty()
            // Ids are compared trimmed and uppercased, so a stored " ab12 " matches a capsule id
            // "AB12". An entrant with no playerId yields an empty string.
            if (authoritativePlayerOneId != capsule.playerOne.playerId.trim().uppercase(Locale.ROOT) ||
                authoritativePlayerTwoId != capsule.playerTwo.playerId.trim().uppercase(Locale.ROOT)
            ) {
                error("MATCH CAPSULE PLAYER IDS DO NOT MATCH TOURNAMENT ENTRANTS")
            }

            val authoritativePlayerOneName = playerOneEntrant.getString("displayName")
                ?.trim()
                .orEmpty()
            val authoritativePlayerTwoName = playerTwoEntrant.getString("displayName")
                ?.trim()
                .orEmpty()
            if (authoritativePlayerOneName.isBlank() || authoritativePlayerTwoName.isBlank()) {
                error("MATCH CAPSULE REQUIRES AUTHORITATIVE TOURNAMENT PLAYER NAMES")
            }
            // Runs only after the tournament and player names have been read and found non-blank,
            // and a returned message is thrown like the other mismatches.
            CloudTournamentMatchCapsulePersistence.validateAuthoritativeMetadata(
                capsule = capsule,
                tournamentName = tournamentName,
                playerOneDisplayName = authoritativePlayerOneName,
                playerTwoDisplayName = authoritativePlayerTwoName,
            )?.let { error(it) }

            // With a 2–1 result the winner must be player one. With equal scores, such as 3–3, the
            // else branch expects player two.
            val expectedWinnerPlayerId = if (playerOneScore > playerTwoScore) {
                authoritativePlayerOneId
            } else {
                authoritativePlayerTwoId
            }
            if (capsule.winnerPlayerId.trim().uppercase(Locale.ROOT) != expectedWinnerPlayerId) {
                error("MATCH CAPSULE WINNER DOES NOT MATCH AUTHORITATIVE TOURNAMENT RESULT")
            }

            // The existing capsule is still read before any write, keeping all reads ahead of
            // transaction.set.
            val existing = transaction.get(capsuleRef)
            // Repeating the call with the same permanent result returns without writing and is
            // reported as success. A different result is rejected.
            if (existing.exists()) {
                if (!CloudTournamentMatchCapsulePersistence.samePermanentResult(
                        existing.data.orEmpty(),
                        capsule,
                    )
                ) {
                    error("MATCH CAPSULE ALREADY EXISTS WITH A DIFFERENT PERMANENT RESULT")
                }
                return@runTransaction
            }

            val payload = CloudTournamentMatchCapsulePersistence
                .values(capsule, user.uid)
                .toMutableMap()
            // The server fills createdAt at commit, so the client clock never sets it.
            payload["createdAt"] = FieldValue.serverTimestamp()
            transaction.set(capsuleRef, payload)
            // Makes the lambda return Unit on the writing path as well as on the early-return
            // path.
            Unit
        }.addOnCompleteListener { task ->
            onComplete(if (task.isSuccessful) null else task.exception.friendlyMessage())
        }
    }

    /**
     * The checks run in order, so a message mentioning both network and permission maps to the
     * network text. A null or blank message gives the generic text. Anything else is cut to 180
     * characters and uppercased.
     */
    private fun Throwable?.friendlyMessage(): String {
        val raw = this?.localizedMessage.orEmpty()
        return when {
            raw.lowercase(Locale.ROOT).contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            raw.lowercase(Locale.ROOT).contains("permission") -> "CLOUD PERMISSION SETUP REQUIRED"
            raw.isBlank() -> "MATCH CAPSULE PERSISTENCE FAILED"
            else -> raw.take(180).uppercase(Locale.ROOT)
        }
    }

    /**
     * Collection and field names shared by the reference building and the timestamp reads above.
     */
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        const val MATCH_CAPSULES = "matchCapsules"
        const val ENTRANTS = "entrants"
        const val STARTED_AT = "startedAt"
        const val COMPLETED_AT = "completedAt"
        const val MATCH_CAPSULE_PUBLISHED_AT = "matchCapsulePublishedAt"
    }
}
