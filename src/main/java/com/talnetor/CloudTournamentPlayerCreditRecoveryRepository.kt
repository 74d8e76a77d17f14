/*
 * Streams a tournament's recently completed matches to a callback as loading, result or error
 * states. The query runs as a live Firestore listener, and each snapshot is parsed into
 * CloudTournamentMatch values and reported with loading set to false. The caller must invoke the
 * returned function to detach the listener. The sign-in and blank-ID early exits return a no-op
 * function instead, after reporting their error state.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class CloudTournamentPlayerCreditRecoveryRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {

    /**
     * onChanged can fire many times: once with loading true, then once for each snapshot or
     * listener error until the returned function is called.
     */
    fun observeCompletedMatches(
        tournamentId: String,
        onChanged: (CloudTournamentPlayerCreditRecoveryState) -> Unit,
    ): () -> Unit {
        // Trimming first makes a whitespace-only ID count as blank and keeps padding out of the
        // document path.
        val canonicalTournamentId = tournamentId.trim()
        if (auth.currentUser == null) {
            onChanged(CloudTournamentPlayerCreditRecoveryState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            return {}
        }
        if (canonicalTournamentId.isBlank()) {
            onChanged(
                CloudTournamentPlayerCreditRecoveryState(
                    loading = false,
                    errorMessage = "TOURNAMENT ID IS REQUIRED"
                )
            )
            return {}
        }
        // This state is emitted before the listener attaches, so the UI can show progress until
        // the first snapshot or error arrives.
        onChanged(CloudTournamentPlayerCreditRecoveryState(loading = true))
        // The server picks the 40 most recently updated completed matches; the client then sorts
        // them by matchId.
        val registration = database.collection(TOURNAMENTS)
            .document(canonicalTournamentId)
            .collection(MATCHES)
            .whereEqualTo("status", "COMPLETE")
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .limit(MAX_RECENT_COMPLETE_MATCHES)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // An error state carries an empty match list, so the previously reported
                    // matches are replaced rather than kept.
                    onChanged(
                        CloudTournamentPlayerCreditRecoveryState(
                            loading = false,
                            errorMessage = friendlyMessage(error)
                        )
                    )
                    return@addSnapshotListener
                }
                // A null snapshot gives an empty list. matchId is compared as text, so in this
                // descending order "M9" comes ahead of "M10".
                val matches = snapshot?.documents.orEmpty()
                    .mapNotNull(::matchFrom)
                    .sortedByDescending { it.matchId }
                onChanged(CloudTournamentPlayerCreditRecoveryState(matches = matches, loading = false))
            }
        return { registration.remove() }
    }

    /**
     * Returns null, which drops the document from the list, only when raceTo is missing. The ID
     * falls back to the document ID, and absent scores or text become 0 or empty.
     */
    private fun matchFrom(document: DocumentSnapshot): CloudTournamentMatch? =
        CloudTournamentMatch(
            matchId = document.getString("matchId") ?: document.id,
            raceTo = document.getLong("raceTo")?.toInt() ?: return null,
            roundLabel = document.getString("roundLabel").orEmpty(),
            bracketSide = document.getString("bracketSide").orEmpty(),
            playerOneEntrantId = document.getString("playerOneEntrantId"),
            playerTwoEntrantId = document.getString("playerTwoEntrantId"),
            playerOneName = document.getString("playerOneName").orEmpty(),
            playerTwoName = document.getString("playerTwoName").orEmpty(),
            playerOneScore = document.getLong("playerOneScore")?.toInt() ?: 0,
            playerTwoScore = document.getLong("playerTwoScore")?.toInt() ?: 0,
            tableName = document.getString("tableName").orEmpty(),
            status = enumValue(document.getString("status"), CloudTournamentMatchStatus.WAITING),
            winnerToMatchId = document.getString("winnerToMatchId"),
            winnerToSlot = matchSlotOrNull(document.getString("winnerToSlot")),
            loserToMatchId = document.getString("loserToMatchId"),
            loserToSlot = matchSlotOrNull(document.getString("loserToSlot")),
            resetToMatchId = document.getString("resetToMatchId"),
            resetIfWinnerSlot = matchSlotOrNull(document.getString("resetIfWinnerSlot")),
        )

    /**
     * Missing or unrecognised names yield the fallback instead of throwing, so one bad field never
     * drops a whole match.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T =
        value?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback

    /**
     * Slots get the same tolerance, but the result is null so that an absent or unreadable route
     * stays absent.
     */
    private fun matchSlotOrNull(value: String?): CloudTournamentMatchSlot? =
        value?.let { runCatching { CloudTournamentMatchSlot.valueOf(it) }.getOrNull() }

    /**
     * The blank check comes last, but a blank message cannot match the earlier contains checks.
     * Other messages are cut to 160 characters before being uppercased.
     */
    private fun friendlyMessage(error: Throwable): String {
        val raw = error.localizedMessage.orEmpty()
        return when {
            raw.lowercase().contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            raw.lowercase().contains("permission") -> "TOURNAMENT PERMISSION REQUIRED"
            raw.isBlank() -> "PLAYER CREDIT RECOVERY TEMPORARILY UNAVAILABLE"
            else -> raw.take(160).uppercase()
        }
    }

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        /**
         * Bounds how many completed matches each snapshot can deliver; older completed matches are
         * never shown.
         */
        const val MAX_RECENT_COMPLETE_MATCHES = 40L
    }
}
