/*
 * Creates league fixtures in Firestore and streams them back to callers. createFixture runs one
 * transaction that checks the caller's director role, the league status, and the referenced
 * season, division, participants and optional venue; it then writes the fixture with names copied
 * from those documents and touches the league's update time. observeFixtures attaches a snapshot
 * listener on the league's fixtures subcollection and emits loading, error or sorted-list states.
 * Both paths report through callbacks, and both turn exceptions into short uppercase messages with
 * friendlyMessage.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.util.Locale

/**
 * Fixture authoring for league scheduling.
 *
 * A fixture is scheduling data only: creating one writes the fixture document
 * and refreshes the league's update time, nothing else.
 */
class CloudLeagueFixtureRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Calls onComplete with null on success or an uppercase error message on failure; input errors
     * found before the transaction never touch Firestore.
     */
    fun createFixture(
        leagueId: String,
        input: CloudLeagueFixtureInput,
        onComplete: (String?) -> Unit
    ) {
        val user = auth.currentUser ?: return onComplete("SIGN IN REQUIRED")
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) return onComplete("LEAGUE ID IS REQUIRED")
        val leagueRef = database.collection(LEAGUES).document(cleanLeagueId)
        val fixtureRef = leagueRef.collection(FIXTURES).document(CloudLeagueContract.safeDocumentId(input.fixtureId))
        val seasonRef = leagueRef.collection(SEASONS).document(CloudLeagueContract.safeDocumentId(input.seasonId))
        val divisionRef = leagueRef.collection(DIVISIONS).document(CloudLeagueContract.safeDocumentId(input.divisionId))
        // Participant ids are trimmed and uppercased before becoming document ids, so " ab1 " and
        // "AB1" address the same participant document; the written fixture stores the same
        // normalized form.
        val homeRef = leagueRef.collection(PARTICIPANTS).document(CloudLeagueContract.safeDocumentId(input.homeParticipantId.trim().uppercase(Locale.ROOT)))
        val awayRef = leagueRef.collection(PARTICIPANTS).document(CloudLeagueContract.safeDocumentId(input.awayParticipantId.trim().uppercase(Locale.ROOT)))
        // A null or blank venue id skips the venue read entirely, and the fixture is stored
        // without venue fields.
        val venueRef = input.venueId?.trim()?.takeIf { it.isNotBlank() }?.let { leagueRef.collection(VENUES).document(CloudLeagueContract.safeDocumentId(it)) }

        // Any failed check throws inside the lambda, which aborts the transaction without writing;
        // the thrown message reaches onComplete through friendlyMessage in the completion
        // listener.
        database.runTransaction { transaction ->
            val league = transaction.get(leagueRef)
            check(league.exists()) { "LEAGUE NOT FOUND" }
            // A missing or non-list directorUids field yields an empty list, so the authority
            // check fails.
            val directors = (league.get("directorUids") as? List<*>).orEmpty().filterIsInstance<String>()
            check(directors.contains(user.uid)) { "LEAGUE DIRECTOR AUTHORITY REQUIRED" }
            // A missing or unrecognized status falls back to DRAFT and is allowed.
            val leagueStatus = league.getString("status").enumValue(CloudLeagueStatus.DRAFT)
            check(leagueStatus !in setOf(CloudLeagueStatus.COMPLETE, CloudLeagueStatus.CANCELLED)) { "CLOSED LEAGUE CANNOT ADD FIXTURES" }
            val participantType = league.getString("participantType").enumValue(CloudLeagueParticipantType.TEAM)
            // validate returns an error message or null; any message aborts the transaction.
            CloudLeagueFixtureContract.validate(input, participantType)?.let { throw IllegalStateException(it) }
            // All documents are read before the first write, as Firestore transactions require
            // reads to precede writes.
            val season = transaction.get(seasonRef)
            val division = transaction.get(divisionRef)
            val home = transaction.get(homeRef)
            val away = transaction.get(awayRef)
            val venue = venueRef?.let { transaction.get(it) }
            val existing = transaction.get(fixtureRef)
            check(season.exists()) { "FIXTURE SEASON NOT FOUND" }
            check(division.exists()) { "FIXTURE DIVISION NOT FOUND" }
            // An existing fixture id is rejected rather than overwritten.
            check(!existing.exists()) { "FIXTURE ALREADY EXISTS" }
            // The stored names come from the participant documents, not from the input.
            val canonicalHomeName = validateParticipant(home, input.homeParticipantId, participantType, input.divisionId)
            val canonicalAwayName = validateParticipant(away, input.awayParticipantId, participantType, input.divisionId)
            val canonicalVenueName = venue?.let {
                check(it.exists()) { "FIXTURE VENUE NOT FOUND" }
                it.getString("displayName")?.trim()?.takeIf { name -> name.isNotBlank() } ?: error("FIXTURE VENUE NAME IS MISSING")
            }

            transaction.set(
                fixtureRef,
                hashMapOf<String, Any?>(
                    "fixtureId" to input.fixtureId.trim(),
                    "seasonId" to input.seasonId.trim(),
                    "divisionId" to input.divisionId.trim(),
                    "weekNumber" to input.weekNumber,
                    "homeParticipantId" to input.homeParticipantId.trim().uppercase(Locale.ROOT),
                    "homeParticipantName" to canonicalHomeName,
                    "awayParticipantId" to input.awayParticipantId.trim().uppercase(Locale.ROOT),
                    "awayParticipantName" to canonicalAwayName,
                    "tableNames" to input.tableNames.map { it.trim() },
                    "tableIds" to input.tableIds.map { it.trim() },
                    "status" to input.status.name,
                    "createdByUid" to user.uid,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).also {
                    // Optional fields are only added when present, so the fixture document omits
                    // those keys instead of storing nulls.
                    input.scheduledAtMillis?.let { scheduled -> it["scheduledAtMillis"] = scheduled }
                    input.venueId?.trim()?.takeIf { it.isNotBlank() }?.let { id -> it["venueId"] = id }
                    canonicalVenueName?.let { name -> it["venueName"] = name }
                }
            )
            transaction.update(leagueRef, mapOf("updatedAt" to FieldValue.serverTimestamp()))
        }.addOnCompleteListener { task -> onComplete(task.exception?.friendlyMessage()) }
    }

    /**
     * Observes a league's fixtures, optionally narrowed by season and division.
     *
     * Results are sorted by week, then scheduled time, then fixture id.
     * Returns a function that stops listening.
     */
    fun observeFixtures(
        leagueId: String,
        seasonId: String? = null,
        divisionId: String? = null,
        onChanged: (CloudLeagueFixtureState) -> Unit
    ): () -> Unit {
        // Early failures return a no-op stop function because no listener was attached.
        if (auth.currentUser == null) {
            onChanged(CloudLeagueFixtureState(errorMessage = "SIGN IN REQUIRED"))
            return {}
        }
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) {
            onChanged(CloudLeagueFixtureState(errorMessage = "LEAGUE ID IS REQUIRED"))
            return {}
        }
        onChanged(CloudLeagueFixtureState(loading = true))

        // The query has no ordering, so sorting is done client side after documents arrive.
        var query: Query = database
            .collection(LEAGUES)
            .document(cleanLeagueId)
            .collection(FIXTURES)
            .limit(MAX_FIXTURE_PAGE)

        // Blank filter values are ignored; supplying both season and division applies both
        // equality filters.
        seasonId?.trim()?.takeIf { it.isNotBlank() }?.let {
            query = query.whereEqualTo("seasonId", it)
        }
        divisionId?.trim()?.takeIf { it.isNotBlank() }?.let {
            query = query.whereEqualTo("divisionId", it)
        }

        val registration: ListenerRegistration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                onChanged(CloudLeagueFixtureState(loading = false, errorMessage = error.friendlyMessage()))
                return@addSnapshotListener
            }
            // Documents missing required fields are dropped by fixtureFrom. Unscheduled fixtures
            // sort last within their week: in week 2, a fixture at 500 comes before one with no
            // time.
            val fixtures = snapshot?.documents
                .orEmpty()
                .mapNotNull { document -> fixtureFrom(document) }
                .sortedWith(
                    compareBy<CloudLeagueFixtureRecord> { it.weekNumber }
                        .thenBy { it.scheduledAtMillis ?: Long.MAX_VALUE }
                        .thenBy { it.fixtureId }
                )
            onChanged(CloudLeagueFixtureState(fixtures = fixtures, loading = false))
        }
        // Callers must invoke the returned function to detach the listener.
        return { registration.remove() }
    }

    /**
     * Checks run in order and the first failure throws, aborting the enclosing transaction; on
     * success it returns the participant's trimmed display name.
     */
    private fun validateParticipant(
        document: DocumentSnapshot,
        participantId: String,
        participantType: CloudLeagueParticipantType,
        divisionId: String
    ): String {
        check(document.exists()) { "FIXTURE PARTICIPANT IS NOT REGISTERED" }
        val expectedId = participantId.trim().uppercase(Locale.ROOT)
        // The stored id is normalized the same way as the input, so case and surrounding spaces do
        // not cause a mismatch.
        check(document.getString("participantId")?.trim()?.uppercase(Locale.ROOT) == expectedId) { "FIXTURE PARTICIPANT ID DOES NOT MATCH" }
        // A missing or unknown stored type defaults to the league's type and therefore passes.
        val type = document.getString("participantType").enumValue(participantType)
        check(type == participantType) { "FIXTURE PARTICIPANT TYPE DOES NOT MATCH" }
        // A missing active field counts as active; only an explicit false is rejected.
        check(document.getBoolean("active") != false) { "FIXTURE PARTICIPANT IS INACTIVE" }
        // A participant with no division may play in any division.
        val participantDivision = document.getString("divisionId")?.trim()?.takeIf { it.isNotBlank() }
        check(participantDivision == null || participantDivision == divisionId.trim()) { "FIXTURE PARTICIPANT BELONGS TO ANOTHER DIVISION" }
        // Names shorter than two characters after trimming are treated as missing, so "A" fails.
        return document.getString("displayName")
            ?.trim()
            ?.takeIf { it.length >= 2 }
            ?: error("FIXTURE PARTICIPANT NAME IS MISSING")
    }

    /**
     * Returns null when any required field is absent or has the wrong type, so the listener skips
     * that document; fixtureId falls back to the document id, and an unknown status becomes DRAFT.
     */
    private fun fixtureFrom(
        document: DocumentSnapshot
    ): CloudLeagueFixtureRecord? = CloudLeagueFixtureRecord(
        fixtureId = document.getString("fixtureId") ?: document.id,
        seasonId = document.getString("seasonId") ?: return null,
        divisionId = document.getString("divisionId") ?: return null,
        weekNumber = document.getLong("weekNumber")?.toInt() ?: return null,
        homeParticipantId = document.getString("homeParticipantId") ?: return null,
        homeParticipantName = document.getString("homeParticipantName") ?: return null,
        awayParticipantId = document.getString("awayParticipantId") ?: return null,
        awayParticipantName = document.getString("awayParticipantName") ?: return null,
        scheduledAtMillis = document.getLong("scheduledAtMillis"),
        venueId = document.getString("venueId"),
        venueName = document.getString("venueName"),
        tableNames = (document.get("tableNames") as? List<*>).orEmpty().filterIsInstance<String>(),
        status = document.getString("status").enumValue(CloudLeagueFixtureStatus.DRAFT),
        tableIds = (document.get("tableIds") as? List<*>).orEmpty().filterIsInstance<String>()
    )

    /**
     * Matching is exact and case-sensitive: "draft" or null yields the fallback, not DRAFT.
     */
    private inline fun <reified T : Enum<T>> String?.enumValue(fallback: T): T =
        enumValues<T>().firstOrNull { it.name == this } ?: fallback

    /**
     * Uppercases the message and keeps at most 180 characters; a null or blank message becomes the
     * generic text.
     */
    private fun Throwable.friendlyMessage(): String =
        message?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)?.take(180)
            ?: "CLOUD LEAGUE FIXTURE REQUEST FAILED"

    /**
     * Seasons, divisions, participants, fixtures and venues are subcollections under each league
     * document.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val SEASONS = "seasons"
        const val DIVISIONS = "divisions"
        const val PARTICIPANTS = "participants"
        const val FIXTURES = "fixtures"
        const val VENUES = "venues"

        /** Upper bound on fixtures returned by one listener query. */
        const val MAX_FIXTURE_PAGE = 1000L
    }
}
