/*
 * Subscribes to five child collections under one league document in Firestore and merges their
 * latest snapshots into one CloudLeagueOperationsState, which it passes to a callback.
 * observeLeague first checks that a user is signed in and that the id is usable. It then registers
 * one snapshot listener per collection. Each listener decodes documents with a private mapper,
 * sorts them, marks its section as loaded and republishes the whole state. The five lists, the
 * loaded set and the error message are shared by every listener through closures, and callers must
 * call the returned function to detach the listeners.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

/**
 * Reads a league's child collections in bounded slices and publishes them as one combined state.
 */
class CloudLeagueOperationsRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    /**
     * Each listener's query is capped by these limits, so only the first 1,000 matches or 500
     * records of any other collection are ever read.
     */
    private companion object {
        const val MAX_MATCH_RECORDS = 1_000L
        const val MAX_CHILD_RECORDS = 500L

        const val LEAGUES = "leagues"
        const val SEASONS = "seasons"
        const val DIVISIONS = "divisions"
        const val VENUES = "venues"
        const val PARTICIPANTS = "participants"
        const val MATCHES = "matches"
    }

    /**
     * Publishes one state at once and again after every snapshot or error. It returns a function
     * that detaches the listeners, or a no-op when it fails early.
     */
    fun observeLeague(
        leagueId: String,
        onChanged: (CloudLeagueOperationsState) -> Unit,
    ): () -> Unit {
        // On either early failure exactly one error state is sent with loading false, and no
        // listener is created.
        if (auth.currentUser == null) {
            onChanged(CloudLeagueOperationsState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            return {}
        }
        // The trimmed id builds the document path, so " abc " and "abc" observe the same league,
        // and an id of only spaces is rejected.
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) {
            onChanged(CloudLeagueOperationsState(loading = false, errorMessage = "LEAGUE ID IS REQUIRED"))
            return {}
        }

        val leagueRef = database.collection(LEAGUES).document(cleanLeagueId)
        var seasons: List<CloudLeagueSeasonRecord> = emptyList()
        var divisions: List<CloudLeagueDivisionRecord> = emptyList()
        var venues: List<CloudLeagueVenueRecord> = emptyList()
        var participants: List<CloudLeagueParticipantRecord> = emptyList()
        var matches: List<CloudLeagueMatchRecord> = emptyList()
        // Holds section names rather than a count, so repeated snapshots from one listener are
        // counted once. After seasons and venues arrive, its size is 2, so loading stays true
        // until all five have reported.
        val loaded = mutableSetOf<String>()
        // Once set, the message is only replaced by a later failure, never cleared by a successful
        // snapshot. It also forces loading to false.
        var message: String? = null

        // Every call sends all five lists, so sections that have not loaded yet appear as empty
        // lists next to those that have.
        fun publish() {
            onChanged(
                CloudLeagueOperationsState(
                    seasons = seasons,
                    divisions = divisions,
                    venues = venues,
                    participants = participants,
                    matches = matches,
                    loading = loaded.size < 5 && message == null,
                    errorMessage = message,
                )
            )
        }

        // Prefixes the section label, for example a cause message "timeout" in the participants
        // listener becomes "ROSTER • TIMEOUT".
        fun fail(section: String, cause: Throwable) {
            message = "$section • ${cause.friendlyMessage()}"
            publish()
        }

        // Emits loading true with empty lists before any listener has delivered data.
        publish()

        val registrations = mutableListOf<ListenerRegistration>()
        registrations += leagueRef.collection(SEASONS)
            .limit(MAX_CHILD_RECORDS)
            .addSnapshotListener { snapshot, cause ->
                if (cause != null) {
                    fail("SEASONS", cause)
                    return@addSnapshotListener
                }
                // A null snapshot yields an empty list, and documents the mapper rejects are
                // dropped. A missing start time defaults to 0, so such seasons sort first.
                seasons = snapshot?.documents.orEmpty()
                    .mapNotNull { it.seasonFromLeagueDocument() }
                    .sortedBy { it.startsAtMillis }
                loaded += "seasons"
                publish()
            }
        registrations += leagueRef.collection(DIVISIONS)
            .limit(MAX_CHILD_RECORDS)
            .addSnapshotListener { snapshot, cause ->
                if (cause != null) {
                    fail("DIVISIONS", cause)
                    return@addSnapshotListener
                }
                // Lowercasing makes the name order case-insensitive, so "alpha" and "Alpha" sort
                // together.
                divisions = snapshot?.documents.orEmpty()
                    .mapNotNull { it.divisionFromLeagueDocument() }
                    .sortedBy { it.divisionName.lowercase() }
                loaded += "divisions"
                publish()
            }
        registrations += leagueRef.collection(VENUES)
            .limit(MAX_CHILD_RECORDS)
            .addSnapshotListener { snapshot, cause ->
                if (cause != null) {
                    fail("VENUES", cause)
                    return@addSnapshotListener
                }
                venues = snapshot?.documents.orEmpty()
                    .mapNotNull { it.venueFromLeagueDocument() }
                    .sortedBy { it.displayName.lowercase() }
                loaded += "venues"
                publish()
            }
        registrations += leagueRef.collection(PARTICIPANTS)
            .limit(MAX_CHILD_RECORDS)
            .addSnapshotListener { snapshot, cause ->
                if (cause != null) {
                    // The label shown to the user is "ROSTER" although the collection is
                    // participants.
                    fail("ROSTER", cause)
                    return@addSnapshotListener
                }
                // Active participants come first, since true sorts before false under descending
                // order, then by lowercase name.
                participants = snapshot?.documents.orEmpty()
                    .mapNotNull { it.participantFromLeagueDocument() }
                    .sortedWith(
                        compareByDescending<CloudLeagueParticipantRecord> { it.active }
                            .thenBy { it.displayName.lowercase() },
                    )
                loaded += "participants"
                publish()
            }
        registrations += leagueRef.collection(MATCHES)
            .limit(MAX_MATCH_RECORDS)
            .addSnapshotListener { snapshot, cause ->
                if (cause != null) {
                    fail("SCHEDULE", cause)
                    return@addSnapshotListener
                }
                // Matches without a scheduled time get Long.MAX_VALUE and sort last. Ties on time
                // are broken by matchId so the order stays stable.
                matches = snapshot?.documents.orEmpty()
                    .mapNotNull { it.matchFromLeagueDocument() }
                    .sortedWith(
                        compareBy<CloudLeagueMatchRecord> { it.scheduledAtMillis ?: Long.MAX_VALUE }
                            .thenBy { it.matchId },
                    )
                loaded += "matches"
                publish()
            }

        // Removes every registration. Callbacks already queued may still run, but no new snapshots
        // are delivered.
        return { registrations.forEach { it.remove() } }
    }

    private fun DocumentSnapshot.seasonFromLeagueDocument(): CloudLeagueSeasonRecord? {
        // A stored seasonId field takes precedence over the document's own id. A season without a
        // non-blank name is skipped.
        val id = getString("seasonId") ?: id
        val name = getString("seasonName")?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return CloudLeagueSeasonRecord(
            seasonId = id,
            seasonName = name,
            startsAtMillis = getLong("startsAtMillis") ?: 0L,
            endsAtMillis = getLong("endsAtMillis") ?: 0L,
            registrationClosesAtMillis = getLong("registrationClosesAtMillis"),
            status = getString("status").toEnum(CloudLeagueSeasonStatus.DRAFT),
        )
    }

    private fun DocumentSnapshot.divisionFromLeagueDocument(): CloudLeagueDivisionRecord? {
        val id = getString("divisionId") ?: id
        val name = getString("divisionName")?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // A missing maxParticipants defaults to 64, and the stored Long is narrowed with toInt.
        return CloudLeagueDivisionRecord(
            divisionId = id,
            divisionName = name,
            regionCode = getString("regionCode").orEmpty(),
            city = getString("city").orEmpty(),
            maxParticipants = getLong("maxParticipants")?.toInt() ?: 64,
        )
    }

    private fun DocumentSnapshot.venueFromLeagueDocument(): CloudLeagueVenueRecord? {
        val id = getString("venueId") ?: id
        val name = getString("displayName")?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Reads the tableId of each profile in the map, ignores the map keys, and dedupes the
        // results into a set. For example {a:{tableId:"T1"}, b:{tableId:" T1 "}, c:{}} gives
        // {"T1"}.
        val cameraTables = (get("smartTableCameraProfiles") as? Map<*, *>)
            ?.values
            ?.mapNotNull { profile ->
                (profile as? Map<*, *>)?.get("tableId")?.toString()?.trim()?.takeIf { it.isNotBlank() }
            }
            ?.toSet()
            .orEmpty()
        return CloudLeagueVenueRecord(
            venueId = id,
            displayName = name,
            city = getString("city").orEmpty(),
            regionCode = getString("regionCode").orEmpty(),
            countryCode = getString("countryCode").orEmpty(),
            tableCount = getLong("tableCount")?.toInt() ?: 0,
            cameraProfileTableIds = cameraTables,
        )
    }

    private fun DocumentSnapshot.participantFromLeagueDocument(): CloudLeagueParticipantRecord? {
        // Unlike the other mappers, this one has no fallback to the document id, so a participant
        // needs both a non-blank participantId and a non-blank displayName.
        val id = getString("participantId")?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val name = getString("displayName")?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return CloudLeagueParticipantRecord(
            participantId = id,
            displayName = name,
            participantType = getString("participantType").toEnum(CloudLeagueParticipantType.TEAM),
            active = getBoolean("active") ?: true,
            divisionId = getString("divisionId"),
        )
    }

    private fun DocumentSnapshot.matchFromLeagueDocument(): CloudLeagueMatchRecord? {
        val id = getString("matchId") ?: id
        // Any of these six string fields missing drops the whole match, while the remaining fields
        // fall back to null, empty or 0.
        val seasonId = getString("seasonId") ?: return null
        val divisionId = getString("divisionId") ?: return null
        val playerOneId = getString("playerOneId") ?: return null
        val playerTwoId = getString("playerTwoId") ?: return null
        val playerOneName = getString("playerOneName") ?: return null
        val playerTwoName = getString("playerTwoName") ?: return null
        return CloudLeagueMatchRecord(
            matchId = id,
            seasonId = seasonId,
            divisionId = divisionId,
            playerOneId = playerOneId,
            playerTwoId = playerTwoId,
            playerOneName = playerOneName,
            playerTwoName = playerTwoName,
            teamOneId = getString("teamOneId"),
            teamTwoId = getString("teamTwoId"),
            scheduledAtMillis = getLong("scheduledAtMillis"),
            venue = getString("venue").orEmpty(),
            tableName = getString("tableName").orEmpty(),
            raceTo = getLong("raceTo")?.toInt() ?: 0,
            status = getString("status").toEnum(CloudLeagueMatchStatus.SCHEDULED),
            scoreOne = getLong("scoreOne")?.toInt(),
            scoreTwo = getLong("scoreTwo")?.toInt(),
            winnerParticipantId = getString("winnerParticipantId"),
        )
    }

    /**
     * Matches only the exact, case-sensitive constant name, so "draft" or null falls back to the
     * given default rather than DRAFT.
     */
    private inline fun <reified T : Enum<T>> String?.toEnum(fallback: T): T =
        enumValues<T>().firstOrNull { it.name == this } ?: fallback

    /**
     * A null or blank message becomes the fixed text. Otherwise it is uppercased and cut to 150
     * characters.
     */
    private fun Throwable.friendlyMessage(): String = message
        ?.takeIf { it.isNotBlank() }
        ?.uppercase()
        ?.take(150)
        ?: "CLOUD LEAGUE DATA COULD NOT LOAD"
}
