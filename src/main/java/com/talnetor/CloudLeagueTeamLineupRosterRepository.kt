/*
 * Loads, for one league fixture, the home and away rosters, their player profiles and the pairing
 * numbers already used, and reports each outcome through one callback. load runs three Firestore
 * stages in sequence, each started from the previous stage's completion listener: both team
 * documents, then one query per roster player, then the fixture's existing matches. lockedRoster
 * and playerFrom validate and convert the fetched documents between stages. Any failed task or
 * failed check ends the chain with an error state, so after the loading state the callback
 * receives one final state.
 */
package com.talnetor

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

/**
 * Keeps no state between calls, so each load call runs its own independent chain against the given
 * auth and Firestore instances.
 */
class CloudLeagueTeamLineupRosterRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    /**
     * The sign-in and league id checks report their errors synchronously and without a loading
     * state; every later state arrives from a Firestore listener.
     */
    fun load(
        leagueId: String,
        fixture: CloudLeagueFixtureRecord,
        onChanged: (CloudLeagueTeamLineupRosterState) -> Unit,
    ) {
        if (auth.currentUser == null) {
            onChanged(CloudLeagueTeamLineupRosterState(errorMessage = "SIGN IN REQUIRED"))
            return
        }
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) {
            onChanged(CloudLeagueTeamLineupRosterState(errorMessage = "LEAGUE ID IS REQUIRED"))
            return
        }
        // Team ids are trimmed and uppercased, so " t1 " becomes "T1", which serves both as the
        // document id and as the value lockedRoster compares against the normalised stored id.
        val homeTeamId = fixture.homeParticipantId.trim().uppercase()
        val awayTeamId = fixture.awayParticipantId.trim().uppercase()
        onChanged(CloudLeagueTeamLineupRosterState(loading = true))
        // whenAllSuccess fails as a whole if either read fails, and its results keep list order,
        // so index 0 is always home and index 1 away.
        Tasks.whenAllSuccess<Any>(
            listOf(
                database.collection(TEAMS).document(homeTeamId).get(),
                database.collection(TEAMS).document(awayTeamId).get(),
            ),
        ).addOnCompleteListener { teamLoad ->
            if (!teamLoad.isSuccessful || teamLoad.result.size != 2) {
                onChanged(CloudLeagueTeamLineupRosterState(errorMessage = teamLoad.exception.friendlyMessage()))
                return@addOnCompleteListener
            }
            val home = teamLoad.result[0] as DocumentSnapshot
            val away = teamLoad.result[1] as DocumentSnapshot
            val homeRoster = lockedRoster(home, homeTeamId, "HOME")
            val awayRoster = lockedRoster(away, awayTeamId, "AWAY")
            // The home error wins, so only one message is shown even when both sides fail.
            val rosterError = homeRoster.second ?: awayRoster.second
            if (rosterError != null) {
                onChanged(CloudLeagueTeamLineupRosterState(errorMessage = rosterError))
                return@addOnCompleteListener
            }
            val homeRosterIds = homeRoster.first
            val awayRosterIds = awayRoster.first
            // A player on both rosters is queried once; the size check caps the parallel profile
            // queries at 64.
            val playerIds = (homeRosterIds + awayRosterIds).distinct()
            if (playerIds.size > MAX_CLIENT_PLAYERS) {
                onChanged(
                    CloudLeagueTeamLineupRosterState(
                        errorMessage = "TEAM ROSTERS ARE TOO LARGE FOR THE PHONE LINEUP SCREEN",
                    ),
                )
                return@addOnCompleteListener
            }
            // Profiles are stored at players/{uid}, so each is found by its playerId field.
            Tasks.whenAllSuccess<Any>(
                playerIds.map { playerId ->
                    database.collection(PLAYERS).whereEqualTo("playerId", playerId).limit(1L).get()
                },
            ).addOnCompleteListener { playerLoad ->
                if (!playerLoad.isSuccessful) {
                    onChanged(CloudLeagueTeamLineupRosterState(errorMessage = playerLoad.exception.friendlyMessage()))
                    return@addOnCompleteListener
                }
                // An empty query result is skipped, as is any profile that playerFrom rejects,
                // which makes the count check below detect it.
                val players = playerLoad.result.mapNotNull { raw ->
                    (raw as QuerySnapshot).documents.firstOrNull()?.let(::playerFrom)
                }
                // Keys are the normalised playerId, so a roster id finds its player only when the
                // stored id normalises to the same value.
                val playerMap = players.associateBy { player -> player.playerId }
                val homePlayers = homeRosterIds.mapNotNull(playerMap::get)
                val awayPlayers = awayRosterIds.mapNotNull(playerMap::get)
                // A roster member with no profile, or whose profile is suspended or has a display
                // name under two characters, is dropped, so the counts differ and the whole lineup
                // fails.
                if (homePlayers.size != homeRosterIds.size || awayPlayers.size != awayRosterIds.size) {
                    onChanged(CloudLeagueTeamLineupRosterState(errorMessage = "ONE OR MORE TEAM PLAYER PROFILES ARE MISSING"))
                    return@addOnCompleteListener
                }
                database.collection(LEAGUES)
                    .document(cleanLeagueId)
                    .collection(MATCHES)
                    .whereEqualTo("parentFixtureId", fixture.fixtureId)
                    .limit(32L)
                    .get()
                    .addOnCompleteListener { matchLoad ->
                        if (!matchLoad.isSuccessful) {
                            onChanged(
                                CloudLeagueTeamLineupRosterState(
                                    errorMessage = matchLoad.exception.friendlyMessage(),
                                ),
                            )
                            return@addOnCompleteListener
                        }
                        // Only pairing numbers from 1 to 32 count; missing or out-of-range numbers
                        // are ignored, and duplicates collapse in the set.
                        val usedNumbers =
                            matchLoad.result.documents.mapNotNull { document ->
                                document.getLong("pairingNumber")?.toInt()
                                    ?.takeIf { number -> number in 1..32 }
                            }.toSet()
                        // Lowest pairing slot not yet taken by an existing match.
                        val nextNumber = (1..32)
                            .firstOrNull { number -> number !in usedNumbers }
                        // For used numbers {1, 2, 4}, nextNumber is 3 and existingPairings is 3,
                        // counting distinct numbers rather than match documents. When all 32 are
                        // taken, the rosters are still returned, together with the error message.
                        onChanged(
                            CloudLeagueTeamLineupRosterState(
                                homePlayers = homePlayers,
                                awayPlayers = awayPlayers,
                                nextPairingNumber = nextNumber,
                                existingPairings = usedNumbers.size,
                                loading = false,
                                errorMessage = if (nextNumber == null) {
                                    "TEAM NIGHT ALREADY HAS THE MAXIMUM PAIRINGS"
                                } else {
                                    null
                                },
                            ),
                        )
                    }
            }
        }
    }

    /**
     * Returns the normalised roster with a null error, or an empty list with a message naming the
     * side. The checks run in order: the record exists, its identity matches, the roster is
     * locked, and the roster is non-empty. A missing teamId falls back to the document id, and
     * non-string, blank and duplicate entries are dropped, so [" a1", "A1", 5, ""] becomes ["A1"].
     */
    private fun lockedRoster(
        team: DocumentSnapshot,
        expectedTeamId: String,
        side: String,
    ): Pair<List<String>, String?> {
        if (!team.exists()) return emptyList<String>() to "$side TEAM RECORD IS MISSING"
        val storedTeamId = team.getString("teamId")?.trim()?.uppercase()
            ?: team.id.uppercase()
        if (storedTeamId != expectedTeamId) return emptyList<String>() to "$side TEAM IDENTITY DOES NOT MATCH"
        if (team.getBoolean("rosterLocked") != true) {
            return emptyList<String>() to "$side TEAM ROSTER MUST BE LOCKED BEFORE LINEUP"
        }
        val roster = (team.get("rosterPlayerIds") as? List<*>)?.filterIsInstance<String>()
            ?.map { playerId -> playerId.trim().uppercase() }
            ?.filter { playerId -> playerId.isNotBlank() }
            ?.distinct()
            .orEmpty()
        if (roster.isEmpty()) return emptyList<String>() to "$side TEAM ROSTER IS EMPTY"
        return roster to null
    }

    /**
     * Returns null for a missing document, a trimmed display name under two characters, or an
     * eligibility of exactly "SUSPENDED". Without a playerId field, the uppercased document id is
     * used.
     */
    private fun playerFrom(document: DocumentSnapshot): CloudLeagueLineupPlayer? {
        if (!document.exists()) return null
        val playerId = document.getString("playerId")?.trim()?.uppercase() ?: document.id.uppercase()
        val displayName = document.getString("displayName")?.trim()?.takeIf { it.length >= 2 }
            ?: return null
        if (document.getString("eligibility") == "SUSPENDED") return null
        return CloudLeagueLineupPlayer(playerId = playerId, displayName = displayName)
    }

    /**
     * Uppercases the message and keeps its first 200 characters. A null exception, as when the
     * team load succeeds with the wrong result count, or a blank message falls back to the generic
     * text.
     */
    private fun Throwable?.friendlyMessage(): String =
        this?.message
            ?.takeIf { message -> message.isNotBlank() }
            ?.uppercase()
            ?.take(200)
            ?: "TEAM ROSTER LOAD FAILED"

    /**
     * Collection names shared by every query, plus the cap on distinct roster players one load may
     * fetch.
     */
    private companion object {
        const val TEAMS = "teams"
        const val PLAYERS = "players"
        const val LEAGUES = "leagues"
        const val MATCHES = "matches"
        const val MAX_CLIENT_PLAYERS = 64
    }
}
