/*
 * Streams one league's join requests to a signed-in director, turning each Firestore snapshot into
 * a sorted list inside a LeagueJoinRequestDirectorState. Setup problems reach the same callback
 * and return null; otherwise the caller owns the returned registration and must remove it to stop
 * updates. Documents that are incomplete or fail CompetitionJoinContract.validate are dropped.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.util.Locale

internal class LeagueJoinRequestDirectorRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    fun observeLeague(
        leagueId: String,
        onChange: (LeagueJoinRequestDirectorState) -> Unit
    ): ListenerRegistration? {
        // Without a signed-in user no query runs, so there is no listener to remove.
        val user = auth.currentUser ?: run {
            onChange(LeagueJoinRequestDirectorState(loading = false, errorMessage = "SIGN IN REQUIRED"))
            return null
        }
        // Trimming means " L1 " queries targetId L1, and a whitespace-only id counts as blank.
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) {
            onChange(LeagueJoinRequestDirectorState(loading = false, errorMessage = "LEAGUE ID IS REQUIRED"))
            return null
        }
        // Only requests listing this user as a director are fetched, the newest 100 of them.
        return database.collection(JOIN_REQUESTS)
            .whereArrayContains("directorUids", user.uid)
            .whereEqualTo("targetType", "LEAGUE")
            .whereEqualTo("targetId", cleanLeagueId)
            .orderBy("requestedAtMillis", Query.Direction.DESCENDING)
            .limit(MAX_REQUESTS)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // An error state carries no requests, so earlier results are replaced by an
                    // empty list.
                    onChange(LeagueJoinRequestDirectorState(loading = false, errorMessage = error.friendlyMessage()))
                    return@addSnapshotListener
                }
                // Pending requests first, newest first within each group
                val requests = snapshot?.documents.orEmpty()
                    .mapNotNull { document -> document.toLeagueJoinRequest() }
                    .sortedWith(
                        compareBy<CloudCompetitionJoinRequest> { request ->
                            if (request.request.status == CompetitionJoinStatus.PENDING) 0 else 1
                        }.thenByDescending { request -> request.request.requestedAtMillis }
                    )
                // Pending requests at 5 and 7 and a decided one at 9 arrive as 7, 5, 9; the limit
                // of 100 applies before this regrouping.
                onChange(LeagueJoinRequestDirectorState(requests = requests, loading = false))
            }
    }

    private fun DocumentSnapshot.toLeagueJoinRequest(): CloudCompetitionJoinRequest? {
        // Falls back to the document id when no requestId field is stored.
        val requestId = getString("requestId") ?: id
        // Each missing required field returns null, as does enum text matching no constant.
        val targetType = enumValue<CompetitionJoinTargetType>(getString("targetType") ?: return null) ?: return null
        val targetId = getString("targetId") ?: return null
        val participantType = enumValue<CompetitionJoinParticipantType>(getString("participantType") ?: return null) ?: return null
        val participantId = getString("participantId") ?: return null
        val displayName = getString("displayName") ?: return null
        val divisionId = getString("requestedDivisionId")
        val status = enumValue<CompetitionJoinStatus>(getString("status") ?: return null) ?: return null
        val requestedAt = getLong("requestedAtMillis") ?: return null
        val request = CompetitionJoinRequest(
            requestId = requestId,
            targetType = targetType,
            targetId = targetId,
            participantType = participantType,
            participantId = participantId,
            displayName = displayName,
            requestedDivisionId = divisionId,
            status = status,
            requestedAtMillis = requestedAt
        )
        // Any non-null result from validate drops the document, like a missing field.
        if (CompetitionJoinContract.validate(request) != null) return null
        // directorUids accepts a missing or mixed array, keeping only strings, but requesterUid is
        // required.
        return CloudCompetitionJoinRequest(
            request = request,
            requesterUid = getString("requesterUid") ?: return null,
            directorUids = (get("directorUids") as? List<*>).orEmpty().filterIsInstance<String>(),
            decidedByUid = getString("decidedByUid"),
            decidedAtMillis = getLong("decidedAtMillis")
        )
    }

    /**
     * Matching is exact and case-sensitive, so "pending" gives null.
     */
    private inline fun <reified T : Enum<T>> enumValue(raw: String): T? {
        return enumValues<T>().firstOrNull { it.name == raw }
    }

    private fun Throwable.friendlyMessage(): String {
        // Absent or blank messages get fixed text; others are uppercased with the root locale and
        // cut to 180 characters.
        val raw = message?.takeIf { it.isNotBlank() } ?: return "JOIN REQUESTS COULD NOT LOAD"
        return raw.uppercase(Locale.ROOT).take(180)
    }

    private companion object {
        const val JOIN_REQUESTS = "competitionJoinRequests"
        const val MAX_REQUESTS = 100L
    }
}
