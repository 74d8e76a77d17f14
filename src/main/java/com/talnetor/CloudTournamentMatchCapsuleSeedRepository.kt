/*
 * Builds a match capsule official result seed from a completed tournament match by reading the
 * tournament document and both entrant documents from Firestore. `resolve` first checks its inputs
 * without any network call, then starts the three reads together and waits until all of them
 * finish. Checks then run in a fixed order: read failures (tournament, then player one, then
 * player two), then absent or unparseable documents, then the seed bridge itself. Every path calls
 * `onComplete` once, with either a seed and a null message or a null seed and an uppercase
 * message. The private snapshot mappers turn raw document fields into summary and entrant models,
 * filling defaults where a field may be missing.
 */
package com.talnetor

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/**
 * The Firestore instance defaults to the app's default instance, and a caller can pass another one
 * in.
 */
class CloudTournamentMatchCapsuleSeedRepository(
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Entrants are read from a subcollection under each tournament, at
     * tournaments/{tournamentId}/entrants/{entrantDocumentId}.
     */
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val ENTRANTS = "entrants"
    }

    fun resolve(
        tournamentId: String,
        finalizedMatch: CloudTournamentMatch,
        onComplete: (MatchCapsuleOfficialResultSeed?, String?) -> Unit
    ) {
        // Trimming makes a whitespace-only id count as blank, and it keeps padding out of the
        // document path.
        val safeTournamentId = tournamentId.trim()

        if (safeTournamentId.isBlank()) {
            onComplete(null, "TOURNAMENT ID IS REQUIRED")
            return
        }

        // Only `COMPLETE` matches are seeded, so every other status stops here before any read.
        if (finalizedMatch.status != CloudTournamentMatchStatus.COMPLETE) {
            onComplete(null, "MATCH MUST BE FINALIZED BEFORE MATCH CAPSULE SEEDING")
            return
        }

        // A null entrant id becomes an empty string, so it fails the blank check below.
        val playerOneEntrantId = finalizedMatch.playerOneEntrantId?.trim().orEmpty()
        val playerTwoEntrantId = finalizedMatch.playerTwoEntrantId?.trim().orEmpty()

        if (playerOneEntrantId.isBlank() || playerTwoEntrantId.isBlank()) {
            onComplete(null, "FINALIZED TOURNAMENT MATCH IS MISSING ENTRANT IDENTITY")
            return
        }

        val tournamentReference = database
            .collection(TOURNAMENTS)
            .document(safeTournamentId)

        // The three `get` calls start at once and run concurrently, rather than one after another.
        val tournamentTask = tournamentReference.get()

        val playerOneTask = tournamentReference
            .collection(ENTRANTS)
            .document(CloudTournamentContract.safeDocumentId(playerOneEntrantId))
            .get()

        val playerTwoTask = tournamentReference
            .collection(ENTRANTS)
            .document(CloudTournamentContract.safeDocumentId(playerTwoEntrantId))
            .get()

        // `whenAllComplete` waits for every task even when one fails. Calling `result` on a failed
        // task throws, which is why each task's `isSuccessful` is checked before its result is
        // read.
        Tasks.whenAllComplete(tournamentTask, playerOneTask, playerTwoTask)
            .addOnCompleteListener {
                // When several reads fail, only the first failure in this order is reported.
                if (!tournamentTask.isSuccessful) {
                    onComplete(
                        null,
                        friendlyMessage(
                            tournamentTask.exception,
                            "TOURNAMENT LOOKUP FAILED"
                        )
                    )
                    return@addOnCompleteListener
                }

                if (!playerOneTask.isSuccessful) {
                    onComplete(
                        null,
                        friendlyMessage(
                            playerOneTask.exception,
                            "PLAYER ONE LOOKUP FAILED"
                        )
                    )
                    return@addOnCompleteListener
                }

                if (!playerTwoTask.isSuccessful) {
                    onComplete(
                        null,
                        friendlyMessage(
                            playerTwoTask.exception,
                            "PLAYER TWO LOOKUP FAILED"
                        )
                    )
                    return@addOnCompleteListener
                }

                // A missing document and a document that cannot be mapped produce the same
                // message.
                val tournament = tournamentTask.result
                    ?.takeIf { snapshot -> snapshot.exists() }
                    ?.tournamentFrom()
                    ?: run {
                        onComplete(
                            null,
                            "TOURNAMENT DATA IS INCOMPLETE"
                        )
                        return@addOnCompleteListener
                    }

                val playerOne = playerOneTask.result
                    ?.takeIf { snapshot -> snapshot.exists() }
                    ?.entrantFrom()

                val playerTwo = playerTwoTask.result
                    ?.takeIf { snapshot -> snapshot.exists() }
                    ?.entrantFrom()

                if (playerOne == null || playerTwo == null) {
                    onComplete(
                        null,
                        "TOURNAMENT PLAYER IDENTITY IS INCOMPLETE"
                    )
                    return@addOnCompleteListener
                }

                // Any exception from the bridge becomes a message: its text is cut to 180
                // characters and uppercased, or the fixed fallback is used when the exception has
                // no message.
                runCatching {
                    MatchCapsuleTournamentResultSeedBridge
                        .fromFinalizedTournamentMatch(
                            tournament = tournament,
                            match = finalizedMatch,
                            entrants = listOf(
                                playerOne,
                                playerTwo
                            )
                        )
                }.fold(
                    onSuccess = { seed ->
                        onComplete(seed, null)
                    },
                    onFailure = { throwable ->
                        onComplete(
                            null,
                            throwable.localizedMessage
                                ?.take(180)
                                ?.uppercase(Locale.ROOT)
                                ?: "MATCH CAPSULE TOURNAMENT SEED FAILED"
                        )
                    }
                )
            }
    }

    /**
     * Returns null when `name` is absent or when the discipline code cannot be canonicalized. A
     * missing `tournamentId` falls back to the document id, and missing counts become 0.
     */
    private fun DocumentSnapshot.tournamentFrom(): CloudTournamentSummary? {
        val tournamentName = getString("name") ?: return null

        return CloudTournamentSummary(
            tournamentId = getString("tournamentId") ?: id,
            name = tournamentName,
            venue = getString("venue").orEmpty(),
            city = getString("city").orEmpty(),
            countryCode = getString("countryCode").orEmpty(),
            format = enumValue(
                getString("format"),
                CloudTournamentFormat.DOUBLE_ELIMINATION
            ),
            status = enumValue(
                getString("status"),
                CloudTournamentStatus.DRAFT
            ),
            maxEntrants = getLong("maxEntrants")?.toInt() ?: 0,
            tableCount = getLong("tableCount")?.toInt() ?: 0,
            defaultRaceTo = getLong("defaultRaceTo")?.toInt() ?: 0,
            ownerUid = getString("ownerUid").orEmpty(),
            directorUids = get("directorUids").stringList(),
            disciplineCode = CloudTournamentContract.canonicalDisciplineCode(
                getString("disciplineCode") ?: "REAL8"
            ) ?: return null
        )
    }

    /**
     * Returns null unless `displayName` is present, and a missing `entrantId` falls back to the
     * document id.
     */
    private fun DocumentSnapshot.entrantFrom(): CloudTournamentEntrant? {
        val displayName = getString("displayName") ?: return null

        return CloudTournamentEntrant(
            entrantId = getString("entrantId") ?: id,
            displayName = displayName,
            playerId = getString("playerId"),
            teamId = getString("teamId"),
            seed = getLong("seed")?.toInt(),
            checkedIn = getBoolean("checkedIn") ?: false
        )
    }

    // Keeps only the string entries of a stored list; anything else yields an empty list.
    private fun Any?.stringList(): List<String> {
        return (this as? List<*>)
            ?.filterIsInstance<String>()
            ?: emptyList()
    }

    /**
     * Matching is exact and case-sensitive against the constant names. For example, "LIVE" maps to
     * `LIVE`, while "live", null or any unknown text yields the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(
        value: String?,
        fallback: T
    ): T {
        return value?.let {
            runCatching { enumValueOf<T>(it) }.getOrNull()
        } ?: fallback
    }

    /**
     * A blank or missing error message yields the caller's fallback text.
     */
    private fun friendlyMessage(
        error: Throwable?,
        fallback: String
    ): String {
        val raw = error?.localizedMessage.orEmpty()

        if (raw.isBlank()) {
            return fallback
        }

        // Lowercasing lets the keyword checks match in any case. Because permission is checked
        // first, a message that mentions both permission and network maps to the permission text.
        val upper = raw.lowercase(Locale.ROOT)

        if (upper.contains("permission")) {
            return "TOURNAMENT PERMISSION REQUIRED"
        }

        if (upper.contains("network")) {
            return "CHECK YOUR INTERNET CONNECTION"
        }

        return raw
            .take(180)
            .uppercase(Locale.ROOT)
    }
}
