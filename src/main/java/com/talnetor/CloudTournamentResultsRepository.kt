/*
 * Follows one tournament document in Firestore and turns each snapshot into a
 * CloudTournamentResultState for a callback. observeResult first checks sign-in and the id, then
 * emits a loading state. It then attaches a snapshot listener that maps errors, missing documents
 * and unparseable data to messages. The returned function detaches the listener and should be
 * called when observing stops; after an early failure it does nothing.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class CloudTournamentResultsRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    fun observeResult(
        tournamentId: String,
        onChanged: (CloudTournamentResultState) -> Unit,
    ): () -> Unit {
        // With no signed-in user, no listener is attached. The error is delivered synchronously,
        // and the returned stop function is a no-op.
        if (auth.currentUser == null) {
            onChanged(CloudTournamentResultState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            return {}
        }
        val canonicalTournamentId = tournamentId.trim()
        if (canonicalTournamentId.isBlank()) {
            onChanged(CloudTournamentResultState(loading = false, errorMessage = "TOURNAMENT ID IS REQUIRED"))
            return {}
        }

        // Loading is emitted before the listener is attached, so the caller sees a loading state
        // even if the first snapshot is slow.
        onChanged(CloudTournamentResultState(loading = true))
        // The listener fires for every later change to the document, so onChanged can run many
        // times until the returned function removes it.
        val listener = database.collection(TOURNAMENTS)
            .document(canonicalTournamentId)
            .addSnapshotListener { document, error ->
                if (error != null) {
                    onChanged(CloudTournamentResultState(loading = false, errorMessage = friendlyMessage(error)))
                    return@addSnapshotListener
                }
                if (document == null || !document.exists()) {
                    onChanged(CloudTournamentResultState(loading = false, errorMessage = "TOURNAMENT NOT FOUND"))
                    return@addSnapshotListener
                }

                val result = document.toCloudTournamentResult()
                if (result == null) {
                    onChanged(
                        CloudTournamentResultState(
                            loading = false,
                            errorMessage = "TOURNAMENT RESULT DATA IS INCOMPLETE",
                        ),
                    )
                } else {
                    onChanged(CloudTournamentResultState(result = result, loading = false, errorMessage = null))
                }
            }
        return { listener.remove() }
    }

    /**
     * Only a missing or blank name rejects the document. A missing prize pool becomes 0, missing
     * payouts become an empty list, and an absent or unknown status becomes DRAFT. The
     * tournamentId falls back to the document id. Non-numeric payout entries are dropped and
     * numbers are truncated to Int, so [50, 30.5, "x"] becomes [50, 30].
     */
    private fun DocumentSnapshot.toCloudTournamentResult(): CloudTournamentResult? {
        val tournamentName = getString("name")?.takeIf(String::isNotBlank) ?: return null
        val prizePool = getLong("prizePoolCents") ?: 0L
        val rawPayouts = get("payoutPercentages") as? List<*> ?: emptyList<Any>()
        return CloudTournamentResult(
            tournamentId = getString("tournamentId") ?: id,
            name = tournamentName,
            venue = getString("venue").orEmpty(),
            city = getString("city").orEmpty(),
            status = getString("status")
                ?.let { raw -> runCatching { CloudTournamentStatus.valueOf(raw) }.getOrNull() }
                ?: CloudTournamentStatus.DRAFT,
            championEntrantId = getString("championEntrantId"),
            championDisplayName = getString("championDisplayName"),
            runnerUpEntrantId = getString("runnerUpEntrantId"),
            runnerUpDisplayName = getString("runnerUpDisplayName"),
            completionMatchId = getString("completionMatchId"),
            completedAtMillis = getTimestamp("completedAt")?.toDate()?.time,
            thirdPlaceEntrantId = getString("thirdPlaceEntrantId"),
            thirdPlaceDisplayName = getString("thirdPlaceDisplayName"),
            fourthPlaceEntrantId = getString("fourthPlaceEntrantId"),
            fourthPlaceDisplayName = getString("fourthPlaceDisplayName"),
            prizePoolCents = prizePool,
            payoutPercentages = rawPayouts.mapNotNull { (it as? Number)?.toInt() },
        )
    }

    /**
     * Cases are checked in order against the lower-cased text, so a message that mentions both
     * network and permission maps to the network text. Any other message is cut to 160 characters
     * and upper-cased to match the other messages.
     */
    private fun friendlyMessage(error: Throwable): String {
        val raw = error.localizedMessage.orEmpty()
        return when {
            raw.lowercase().contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            raw.lowercase().contains("permission") -> "TOURNAMENT PERMISSION REQUIRED"
            raw.isBlank() -> "TOURNAMENT RESULTS TEMPORARILY UNAVAILABLE"
            else -> raw.take(160).uppercase()
        }
    }

    private companion object {
        const val TOURNAMENTS = "tournaments"
    }
}
