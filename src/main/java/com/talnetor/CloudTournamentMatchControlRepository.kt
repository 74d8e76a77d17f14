/*
 * Streams the Firestore tournaments whose directorUids array holds the signed-in user's uid and
 * reports them to a callback as CloudDirectedTournamentState values. observeDirectedTournaments
 * first emits a loading state. Each later snapshot is mapped into CloudDirectedTournament rows,
 * sorted, and either kept whole or cut to live ones through CloudTournamentMatchControlContract,
 * depending on includeNonLive. Listener errors become short uppercase messages from
 * friendlyMessage, and the caller must run the returned function to stop listening.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudTournamentMatchControlRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val includeNonLive: Boolean = false,
) {
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MAX_DIRECTED_TOURNAMENTS = 25L
    }

    fun observeDirectedTournaments(
        onChanged: (CloudDirectedTournamentState) -> Unit,
    ): () -> Unit {
        val user = auth.currentUser
        if (user == null) {
            onChanged(CloudDirectedTournamentState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            // No listener was registered, so a no-op is returned and the callback has received
            // only the sign-in error state.
            return {}
        }
        // The loading state goes out before the listener is attached, so the callback always sees
        // it ahead of any snapshot result.
        onChanged(CloudDirectedTournamentState(loading = true))
        // The 25-document limit applies only when non-live tournaments are included, so every
        // live tournament reaches the live-only filter.
        val query = database.collection(TOURNAMENTS)
            .whereArrayContains("directorUids", user.uid)
        val registration = (if (includeNonLive) query.limit(MAX_DIRECTED_TOURNAMENTS) else query)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    onChanged(CloudDirectedTournamentState(loading = false, errorMessage = friendlyMessage(error)))
                    return@addSnapshotListener
                }
                // A null snapshot counts as an empty list, and documents without a name string are
                // dropped rather than shown.
                val directedTournaments = (snapshot?.documents ?: emptyList())
                    .mapNotNull { document ->
                        val name = document.getString("name") ?: return@mapNotNull null
                        // A missing tournamentId field falls back to the document id, and a
                        // missing or unrecognised status becomes DRAFT.
                        CloudDirectedTournament(
                            tournamentId = document.getString("tournamentId") ?: document.id,
                            name = name,
                            venue = document.getString("venue").orEmpty(),
                            city = document.getString("city").orEmpty(),
                            status = enumValue(
                                document.getString("status"),
                                CloudTournamentStatus.DRAFT,
                            ),
                        )
                    }
                // With a status rank first and the lowercase name second, a LIVE "Zeta" sorts
                // before a DRAFT "alpha", and two LIVE events order as "alpha" then "Zeta".
                val tournaments = if (includeNonLive) {
                    directedTournaments.sortedWith(
                        compareBy<CloudDirectedTournament> {
                            // Live tournaments first, archived last
                            when (it.status) {
                                CloudTournamentStatus.LIVE -> 0
                                CloudTournamentStatus.CHECK_IN -> 1
                                CloudTournamentStatus.REGISTRATION_OPEN -> 2
                                CloudTournamentStatus.DRAFT -> 3
                                CloudTournamentStatus.COMPLETE -> 4
                                CloudTournamentStatus.ARCHIVED -> 5
                            }
                        }
                            .thenBy { it.name.lowercase(Locale.ROOT) },
                    )
                } else {
                    CloudTournamentMatchControlContract.liveOnly(directedTournaments)
                        .sortedBy { it.name.lowercase(Locale.ROOT) }
                }
                // In live-only mode the message comes from comparing all directed documents with
                // the live ones kept, for example 3 directed and 0 live.
                val noLiveTournamentMessage = if (includeNonLive) {
                    null
                } else {
                    CloudTournamentMatchControlContract.noLiveTournamentMessage(
                        directedCount = directedTournaments.size,
                        liveCount = tournaments.size,
                    )
                }
                onChanged(
                    CloudDirectedTournamentState(
                        tournaments = tournaments,
                        loading = false,
                        errorMessage = noLiveTournamentMessage,
                    ),
                )
            }
        // Removing the registration stops further snapshot callbacks.
        return { registration.remove() }
    }

    /**
     * enumValueOf matches names case-sensitively and throws on unknown names, so runCatching turns
     * "live" or "" into the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T =
        value?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback

    private fun friendlyMessage(error: Throwable): String {
        val raw = error.localizedMessage.orEmpty()
        // Checks run in order, so text containing both "network" and "permission" gets the
        // connection message, and any other non-blank text is cut to 160 characters and
        // uppercased.
        return when {
            raw.lowercase(Locale.ROOT).contains("network") ->
                "CHECK YOUR INTERNET CONNECTION"
            raw.lowercase(Locale.ROOT).contains("permission") ->
                "TOURNAMENT PERMISSION REQUIRED"
            raw.isBlank() -> "MATCH CONTROL TEMPORARILY UNAVAILABLE"
            else -> raw.take(160).uppercase(Locale.ROOT)
        }
    }
}
