/*
 * Streams one tournament and its operationally relevant matches from Firestore into a single
 * CloudTournamentState for match control. observeOperationalTournament opens a listener on the
 * tournament document and one limited query per entry in OPERATIONAL_STATUS_LIMITS. Every callback
 * updates state captured by the enclosing call, then calls emit, which recomputes loading, live,
 * error and the merged, sorted match list. The mappers turn snapshots into summaries and matches,
 * using defaults for absent fields. The returned lambda removes every registration and is the only
 * way to stop updates.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class CloudTournamentOperationalRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    fun observeOperationalTournament(
        tournamentId: String,
        onChanged: (CloudTournamentState) -> Unit,
    ): () -> Unit {
        // When signed out, one error state is delivered, no listener is registered and the
        // returned cancel lambda does nothing.
        if (auth.currentUser == null) {
            onChanged(CloudTournamentState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            return {}
        }
        val tournamentRef = database.collection(TOURNAMENTS).document(tournamentId)
        val matchesRef = tournamentRef.collection(MATCHES)
        var tournament: CloudTournamentSummary? = null
        var tournamentReady = false
        var error: String? = null
        // Each query's list is replaced wholesale on every snapshot; readyStatuses records which
        // queries have answered at least once, failures included.
        val matchesByStatus = linkedMapOf<CloudTournamentMatchStatus, List<CloudTournamentMatch>>()
        val readyStatuses = linkedSetOf<CloudTournamentMatchStatus>()

        fun emit() {
            // Loading stays true until the tournament document and all five queries have answered;
            // e.g. with WAITING and COMPLETE still pending, loading is true even though the other
            // rows are present.
            val allOperationalQueriesReady = tournamentReady &&
                CloudTournamentOperationalRepository.OPERATIONAL_STATUS_LIMITS.keys
                    .all { it in readyStatuses }
            val currentTournamentPhase = tournament?.status
            val showOperationalRows =
                currentTournamentPhase?.let(CloudTournamentMatchControlContract::canOperate) == true
            // A loaded tournament whose status cannot be operated yields the contract's blocked
            // message; a listener error takes precedence over it.
            val partitionError = tournament
                ?.takeIf { !showOperationalRows }
                ?.let { summary ->
                    CloudTournamentMatchControlContract.blockedMessage(summary.status)
                }
            val activeError = error ?: partitionError
            onChanged(
                CloudTournamentState(
                    tournament = tournament,
                    matches = if (showOperationalRows) {
                        // The WAITING query filters on queueReady rather than status, so one match
                        // can arrive from two queries; associateBy keeps the later copy. Rows then
                        // sort by the match's own status (LIVE first), then numeric table, then
                        // matchId.
                        matchesByStatus.values
                            .flatten()
                            .associateBy { it.matchId }
                            .values
                            .sortedWith(
                                compareBy<CloudTournamentMatch>(
                                    { operationalRank(it.status) },
                                    { tableSortValue(it.tableName) },
                                    { it.matchId },
                                )
                            )
                    } else {
                        // Rows are hidden whenever the tournament is missing, unparseable or in a
                        // phase that cannot be operated.
                        emptyList()
                    },
                    loading = !allOperationalQueriesReady,
                    live = allOperationalQueriesReady &&
                        showOperationalRows && activeError == null,
                    errorMessage = activeError,
                )
            )
        }

        // The first emit publishes a loading state before any listener has fired.
        emit()
        val registrations = mutableListOf<ListenerRegistration>()
        registrations += tournamentRef.addSnapshotListener { snapshot, exception ->
            tournamentReady = true
            when {
                exception != null -> {
                    // On failure the previously loaded tournament is kept.
                    error = friendlyMessage(exception)
                }
                snapshot != null && snapshot.exists() -> {
                    // tournamentFrom returns null without a name, leaving no tournament, no error
                    // and no rows.
                    tournament = tournamentFrom(snapshot)
                    error = null
                }
                else -> {
                    tournament = null
                    error = "TOURNAMENT NOT FOUND"
                }
            }
            emit()
        }
        CloudTournamentOperationalRepository.OPERATIONAL_STATUS_LIMITS.forEach { (status, limit) ->
            val query = if (status == CloudTournamentMatchStatus.WAITING) {
                matchesRef.whereEqualTo("queueReady", true).limit(limit)
            } else {
                matchesRef.whereEqualTo("status", status.name).limit(limit)
            }
            registrations += query.addSnapshotListener { snapshot, exception ->
                readyStatuses += status
                if (exception != null) {
                    // error is one shared slot: a later successful tournament snapshot resets it
                    // to null, and a query error overwrites a tournament error. The query's last
                    // good list is kept.
                    error = friendlyMessage(exception)
                } else {
                    // A null snapshot yields an empty list; documents without raceTo are dropped.
                    matchesByStatus[status] = snapshot?.documents.orEmpty().mapNotNull(::matchFrom)
                }
                emit()
            }
        }
        // Removing the listeners does not reset the captured state or emit again.
        return { registrations.forEach(ListenerRegistration::remove) }
    }

    /**
     * Returns null when name is absent; other missing fields fall back to empty strings, zero,
     * DOUBLE_ELIMINATION, DRAFT or the REAL8 discipline code.
     */
    private fun tournamentFrom(document: DocumentSnapshot): CloudTournamentSummary? {
        val name = document.getString("name")
            ?: return null
        return CloudTournamentSummary(
            tournamentId = document.getString("tournamentId") ?: document.id,
            name = name,
            venue = document.getString("venue").orEmpty(),
            city = document.getString("city").orEmpty(),
            countryCode = document.getString("countryCode").orEmpty(),
            format = enumValue(document.getString("format"), CloudTournamentFormat.DOUBLE_ELIMINATION),
            status = enumValue(document.getString("status"), CloudTournamentStatus.DRAFT),
            maxEntrants = document.getLong("maxEntrants")?.toInt() ?: 0,
            tableCount = document.getLong("tableCount")?.toInt() ?: 0,
            defaultRaceTo = document.getLong("defaultRaceTo")?.toInt() ?: 0,
            ownerUid = document.getString("ownerUid").orEmpty(),
            directorUids = (document.get("directorUids") as? List<*>)
                ?.filterIsInstance<String>()
                .orEmpty(),
            disciplineCode = CloudTournamentContract
                .canonicalDisciplineCode(document.getString("disciplineCode") ?: "REAL8")
                ?: "REAL8",
        )
    }

    /**
     * The only null result is a missing raceTo, where the elvis return exits before the object is
     * built.
     */
    private fun matchFrom(document: DocumentSnapshot): CloudTournamentMatch? = CloudTournamentMatch(
        matchId = document.getString("matchId") ?: document.id,
        roundLabel = document.getString("roundLabel").orEmpty(),
        bracketSide = document.getString("bracketSide").orEmpty(),
        playerOneEntrantId = document.getString("playerOneEntrantId"),
        playerTwoEntrantId = document.getString("playerTwoEntrantId"),
        playerOneName = document.getString("playerOneName").orEmpty(),
        playerTwoName = document.getString("playerTwoName").orEmpty(),
        playerOneScore = document.getLong("playerOneScore")?.toInt() ?: 0,
        playerTwoScore = document.getLong("playerTwoScore")?.toInt() ?: 0,
        raceTo = document.getLong("raceTo")?.toInt() ?: return null,
        tableName = document.getString("tableName").orEmpty(),
        status = enumValue(document.getString("status"), CloudTournamentMatchStatus.WAITING),
        winnerToMatchId = document.getString("winnerToMatchId"),
        winnerToSlot = matchSlotOrNull(document.getString("winnerToSlot")),
        loserToMatchId = document.getString("loserToMatchId"),
        loserToSlot = matchSlotOrNull(document.getString("loserToSlot")),
        resetToMatchId = document.getString("resetToMatchId"),
        resetIfWinnerSlot = matchSlotOrNull(document.getString("resetIfWinnerSlot")),
    )

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        // Insertion order fixes the listener registration order; completed matches are capped at
        // 40, the other statuses at 128 each.
        val OPERATIONAL_STATUS_LIMITS = linkedMapOf(
            CloudTournamentMatchStatus.LIVE to 128L,
            CloudTournamentMatchStatus.PAUSED to 128L,
            CloudTournamentMatchStatus.READY to 128L,
            CloudTournamentMatchStatus.WAITING to 128L,
            CloudTournamentMatchStatus.COMPLETE to 40L,
        )
    }

    /**
     * A null or unknown name falls back, because enumValueOf throws IllegalArgumentException and
     * runCatching absorbs it.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T =
        value?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback

    /**
     * Unknown slot names become null instead of throwing.
     */
    private fun matchSlotOrNull(value: String?): CloudTournamentMatchSlot? =
        value?.let { runCatching { CloudTournamentMatchSlot.valueOf(it) }.getOrNull() }

    private fun operationalRank(status: CloudTournamentMatchStatus): Int = when (status) {
        CloudTournamentMatchStatus.LIVE -> 0
        CloudTournamentMatchStatus.PAUSED -> 1
        CloudTournamentMatchStatus.READY -> 2
        CloudTournamentMatchStatus.WAITING -> 3
        CloudTournamentMatchStatus.COMPLETE -> 4
    }

    /**
     * Labels whose canonical form parses as an integer sort numerically, so "2" precedes "10";
     * others get Int.MAX_VALUE and are ordered by matchId.
     */
    private fun tableSortValue(raw: String): Int =
        CloudTournamentTableReservationContract
            .canonicalLabel(raw)
            .toIntOrNull()
            ?: Int.MAX_VALUE

    /**
     * Checks run in order, so a message mentioning both network and permission reports the
     * connection; other messages are cut to 160 characters and uppercased.
     */
    private fun friendlyMessage(exception: Throwable): String {
        val raw = exception.localizedMessage.orEmpty()
        return when {
            raw.contains("network", ignoreCase = true) -> "CHECK YOUR INTERNET CONNECTION"
            raw.contains("permission", ignoreCase = true) -> "TOURNAMENT PERMISSION REQUIRED"
            raw.isBlank() -> "MATCH CONTROL TEMPORARILY UNAVAILABLE"
            else -> raw.take(160).uppercase()
        }
    }
}
