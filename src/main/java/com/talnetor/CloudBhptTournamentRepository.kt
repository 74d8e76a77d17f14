/*
 * Creates BHPT-tagged tournament documents in the Firestore "tournaments" collection and reads a
 * season's tournaments back as BhptCloudTournamentEvent rows. Both paths report through a callback
 * and never throw. Creation checks the plan, then that the signed-in user matches the session,
 * then that the profile is complete, and only then writes. Reading needs a signed-in user and
 * queries by trimmed season id. It drops malformed documents, can keep only official events, and
 * sorts by start time. Firestore failures from either path are turned into short uppercase
 * messages by one shared helper.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Both Firebase handles default to the shared instances, so tests can pass their own.
 */
internal class CloudBhptTournamentRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * On every exit the callback runs once: it gets (id, null) on success and (null, message) on
     * any failure.
     */
    fun createBhptEvent(
        session: CloudAccountSession,
        plan: BhptTournamentLaunchPlan,
        onComplete: (tournamentId: String?, error: String?) -> Unit
    ) {
        // Plan validation runs before the auth check, so an invalid plan is reported even when
        // nobody is signed in; a non-null result is the error text.
        BhptTournamentBridge.validate(plan)?.let {
            onComplete(null, it)
            return
        }
        val user = auth.currentUser
        // A session whose uid differs from the current Firebase user is treated the same as being
        // signed out.
        if (user == null || user.uid != session.uid) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        if (!session.profileComplete || session.playerId.isNullOrBlank()) {
            onComplete(null, "COMPLETE YOUR PLAYER PROFILE FIRST")
            return
        }
        val input = BhptTournamentBridge.tournamentInput(plan)
        // document() with no argument makes a new id on the client, so the id can be stored inside
        // the data before the write.
        val document = database.collection(TOURNAMENTS).document()
        val country = CloudTournamentContract.normalizedCountry(input.countryCode)
        // A discipline code the contract cannot map falls back to "REAL8".
        val discipline = CloudTournamentContract.canonicalDisciplineCode(input.disciplineCode) ?: "REAL8"
        // A new event starts as a DRAFT tournament with PENDING sanction and zero counters, and
        // its creator is the only director; both timestamps are filled in by the server.
        val data = hashMapOf<String, Any?>(
            "tournamentId" to document.id,
            "name" to input.name.trim(),
            "nameSearch" to input.name.trim().lowercase(),
            "venue" to input.venue.trim(),
            "city" to input.city.trim(),
            "countryCode" to country,
            "disciplineCode" to discipline,
            "format" to input.format.name,
            "status" to "DRAFT",
            "maxEntrants" to input.maxEntrants,
            "tableCount" to input.tableCount,
            "defaultRaceTo" to input.defaultRaceTo,
            "ownerUid" to user.uid,
            "ownerPlayerId" to session.playerId,
            "directorUids" to listOf(user.uid),
            "entrantCount" to 0,
            "matchCount" to 0,
            "liveMatchCount" to 0,
            "bhptEvent" to true,
            "bhptEventId" to plan.event.eventId.trim(),
            "bhptSeasonId" to plan.event.seasonId.trim(),
            "bhptEventType" to plan.event.eventType.name,
            "bhptEventClass" to plan.event.eventClass.name,
            "bhptDiscipline" to plan.event.discipline.name,
            "bhptStartsAtMillis" to plan.event.startsAtMillis,
            "bhptEndsAtMillis" to plan.event.endsAtMillis,
            "bhptTourCardRequired" to plan.event.tourCardRequired,
            "bhptSanctionStatus" to "PENDING",
            "bhptCandidateCreatedByUid" to user.uid,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // The listener runs after Firestore accepts or rejects the write.
        document.set(data).addOnCompleteListener { task ->
            if (task.isSuccessful) onComplete(document.id, null)
            else onComplete(null, task.exception.friendlyMessage())
        }
    }

    fun loadSeasonEvents(
        seasonId: String,
        onComplete: (List<BhptCloudTournamentEvent>, String?) -> Unit
    ) {
        loadSeasonEventsInternal(seasonId = seasonId, officialOnly = false, onComplete = onComplete)
    }

    fun loadOfficialSeasonEvents(
        seasonId: String,
        onComplete: (List<BhptCloudTournamentEvent>, String?) -> Unit
    ) {
        loadSeasonEventsInternal(seasonId = seasonId, officialOnly = true, onComplete = onComplete)
    }

    private fun loadSeasonEventsInternal(
        seasonId: String,
        officialOnly: Boolean,
        onComplete: (List<BhptCloudTournamentEvent>, String?) -> Unit
    ) {
        // Only a signed-in user is required here, with no session or profile check.
        if (auth.currentUser == null) {
            onComplete(emptyList(), "SIGN IN REQUIRED")
            return
        }
        // Trimming matches the trimmed season ids that createBhptEvent stores, so " S1 " finds
        // events saved under "S1".
        val cleanSeason = seasonId.trim()
        if (cleanSeason.isBlank()) {
            onComplete(emptyList(), "BHPT SEASON ID IS REQUIRED")
            return
        }
        // At most 200 documents are fetched; the official filter and the sort run afterwards on
        // the client, so an official-only list can be shorter than the season's full set.
        database.collection(TOURNAMENTS)
            .whereEqualTo("bhptSeasonId", cleanSeason)
            .limit(200)
            .get()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    onComplete(emptyList(), task.exception.friendlyMessage())
                    return@addOnCompleteListener
                }
                // Documents with a missing or unknown event id, type, class or discipline are skipped.
                val rows = task.result.documents.mapNotNull { document ->
                    val eventId = document.getString("bhptEventId") ?: return@mapNotNull null
                    // Enum fields are stored by .name on creation, so a stored value parses back
                    // only when its case matches exactly.
                    val type = document.getString("bhptEventType")?.enumOrNull<BhptEventType>() ?: return@mapNotNull null
                    val eventClass = document.getString("bhptEventClass")?.enumOrNull<BhptEventClass>() ?: return@mapNotNull null
                    val discipline = document.getString("bhptDiscipline")?.enumOrNull<HutchRatingDiscipline>() ?: return@mapNotNull null
                    // A missing or unrecognised sanction status reads as DRAFT.
                    val sanctionStatus = document.getString("bhptSanctionStatus")
                        ?.enumOrNull<BhptSanctionStatus>()
                        ?: BhptSanctionStatus.DRAFT
                    BhptCloudTournamentEvent(
                        tournamentId = document.getString("tournamentId") ?: document.id,
                        eventId = eventId,
                        seasonId = document.getString("bhptSeasonId").orEmpty(),
                        name = document.getString("name").orEmpty(),
                        eventType = type,
                        eventClass = eventClass,
                        discipline = discipline,
                        startsAtMillis = document.getLong("bhptStartsAtMillis") ?: 0L,
                        endsAtMillis = document.getLong("bhptEndsAtMillis") ?: 0L,
                        venueName = document.getString("venue").orEmpty(),
                        city = document.getString("city").orEmpty(),
                        countryCode = document.getString("countryCode").orEmpty(),
                        tournamentStatus = document.getString("status")?.enumOrNull<CloudTournamentStatus>()
                            ?: CloudTournamentStatus.DRAFT,
                        tourCardRequired = document.getBoolean("bhptTourCardRequired") ?: false,
                        sanctionStatus = sanctionStatus
                    )
                }.filter { !officialOnly || it.official }
                    .sortedBy { it.startsAtMillis }
                // sortedBy is stable, so events with equal start times keep the order Firestore
                // returned.
                onComplete(rows, null)
            }
    }

    /**
     * enumValueOf throws on any name that is not an exact, case-sensitive constant name;
     * runCatching turns that into null.
     */
    private inline fun <reified T : Enum<T>> String.enumOrNull(): T? {
        return runCatching { enumValueOf<T>(this) }.getOrNull()
    }

    /**
     * A null throwable or a blank message gives the generic text.
     */
    private fun Throwable?.friendlyMessage(): String {
        val raw = this?.localizedMessage.orEmpty()
        return when {
            raw.isBlank() -> "BHPT CLOUD REQUEST FAILED"
            // Keywords are matched case-insensitively, and "permission" is checked before
            // "network", so a message containing both reports the permission case.
            raw.lowercase().contains("permission") -> "BHPT CLOUD PERMISSION SETUP REQUIRED"
            // Any other message is cut to its first 180 characters and uppercased; a 300-character
            // error comes back as 180 capitals.
            raw.lowercase().contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            else -> raw.take(180).uppercase()
        }
    }

    private companion object {
        /**
         * The write path and the season query share this collection name.
         */
        const val TOURNAMENTS = "tournaments"
    }
}
