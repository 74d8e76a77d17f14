/*
 * Publishes one week of generated fixtures into a Firestore league as DRAFT fixture documents.
 * publishDraftWeek first requires a signed-in user and converts the week into normalized inputs
 * through draftInputs. It then builds references for the league, season, division, each distinct
 * participant and each fixture. One transaction reads all of them, checks director authority,
 * league state, registrations and any existing fixtures, and only then writes the missing fixtures
 * and touches the league. Every failure reaches the callback as an upper-cased message from
 * friendlyMessage, and null signals success.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/** Validates a generated preview and creates missing fixtures as one atomic DRAFT batch. */
class CloudLeagueSchedulePublishRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    /**
     * The callback runs synchronously on the early checks and asynchronously once the transaction
     * finishes; it receives null on success or a short message otherwise.
     */
    fun publishDraftWeek(
        leagueId: String,
        seasonId: String,
        divisionId: String,
        week: CloudLeagueFixtureWeek,
        onComplete: (String?) -> Unit,
    ) {
        val user = auth.currentUser ?: run { onComplete("SIGN IN REQUIRED"); return }
        // The require failures in draftInputs become IllegalArgumentException messages here, so an
        // invalid week is reported before a blank league ID is.
        val inputs = runCatching { draftInputs(seasonId, divisionId, week) }
            .getOrElse { onComplete(it.friendlyMessage()); return }
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) { onComplete("LEAGUE ID IS REQUIRED"); return }

        val leagueRef = database.collection(LEAGUES).document(cleanLeagueId)
        val seasonRef = leagueRef.collection(SEASONS)
            .document(CloudLeagueContract.safeDocumentId(seasonId.trim()))
        val divisionRef = leagueRef.collection(DIVISIONS)
            .document(CloudLeagueContract.safeDocumentId(divisionId.trim()))
        // IDs are trimmed, upper-cased and deduplicated, so "a1 " and "A1" in two fixtures produce
        // one participant read under the key "A1".
        val participantIds = inputs
            .flatMap { listOf(it.homeParticipantId, it.awayParticipantId) }
            .map { it.trim().uppercase(Locale.ROOT) }
            .distinct()
        // Keys are the normalized IDs, which the later getValue(home) and getValue(away) lookups
        // depend on.
        val participantRefs = participantIds.associateWith {
            leagueRef.collection(PARTICIPANTS)
                .document(CloudLeagueContract.safeDocumentId(it))
        }
        // The input objects themselves are the keys, and fixtureDocs.getValue(input) below looks
        // them up with the same objects.
        val fixtureRefs = inputs.associateWith {
            leagueRef.collection(FIXTURES)
                .document(CloudLeagueContract.safeDocumentId(it.fixtureId))
        }

        database.runTransaction { transaction ->
            val league = transaction.get(leagueRef)
            if (!league.exists()) throw IllegalStateException("LEAGUE NOT FOUND")
            // A missing or non-list directorUids field becomes an empty list, so the caller is
            // rejected.
            val directors = league.get("directorUids") as? List<*> ?: emptyList<Any?>()
            if (user.uid !in directors.filterIsInstance<String>()) {
                throw IllegalStateException("LEAGUE DIRECTOR AUTHORITY REQUIRED")
            }
            // A missing or unrecognized status falls back to DRAFT, so only an explicit COMPLETE
            // or CANCELLED blocks new fixtures.
            val leagueStatus = league.getString("status").enumValue(CloudLeagueStatus.DRAFT)
            if (leagueStatus in setOf(CloudLeagueStatus.COMPLETE, CloudLeagueStatus.CANCELLED)) {
                throw IllegalStateException("CLOSED LEAGUE CANNOT ADD FIXTURES")
            }
            // A league without a readable participantType is treated as TEAM when validating
            // inputs and participants.
            val participantType = league.getString("participantType")
                .enumValue(CloudLeagueParticipantType.TEAM)
            inputs.forEach { input ->
                CloudLeagueFixtureContract.validate(input, participantType)?.let {
                    throw IllegalStateException(it)
                }
            }
            // All reads happen before any set or update, as Firestore transactions require reads
            // to precede writes.
            val season = transaction.get(seasonRef)
            val division = transaction.get(divisionRef)
            if (!season.exists()) throw IllegalStateException("FIXTURE SEASON NOT FOUND")
            if (!division.exists()) {
                throw IllegalStateException("FIXTURE DIVISION NOT FOUND")
            }
            val participantDocs = participantRefs.mapValues { transaction.get(it.value) }
            val fixtureDocs = fixtureRefs.mapValues { transaction.get(it.value) }

            val participantNames = participantDocs.mapValues { (participantId, document) ->
                validateParticipant(document, participantId, participantType, divisionId)
            }
            // Every existing fixture is compared before anything is written, so one mismatch
            // aborts the whole batch with no partial writes.
            fixtureDocs.forEach { (input, document) ->
                if (document.exists() && !document.sameFixtureIdentity(input)) {
                    throw IllegalStateException("EXISTING FIXTURE IDENTITY DOES NOT MATCH PREVIEW")
                }
            }
            inputs.forEach { input ->
                val document = fixtureDocs.getValue(input)
                // A fixture that already exists and passed the identity check is left untouched,
                // so publishing the same week again only creates the missing ones.
                if (document.exists()) return@forEach
                val home = input.homeParticipantId.trim().uppercase(Locale.ROOT)
                val away = input.awayParticipantId.trim().uppercase(Locale.ROOT)
                // Stored names come from the participant documents rather than the preview's
                // names.
                transaction.set(
                    fixtureRefs.getValue(input),
                    hashMapOf(
                        "fixtureId" to input.fixtureId,
                        "seasonId" to input.seasonId.trim(),
                        "divisionId" to input.divisionId.trim(),
                        "weekNumber" to input.weekNumber,
                        "homeParticipantId" to home,
                        "homeParticipantName" to
                            participantNames.getValue(home),
                        "awayParticipantId" to away,
                        "awayParticipantName" to
                            participantNames.getValue(away),
                        "tableNames" to emptyList<String>(),
                        "status" to CloudLeagueFixtureStatus.DRAFT.name,
                        "createdByUid" to user.uid,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                )
            }
            // The league's updatedAt is bumped even when every fixture already existed.
            transaction.update(
                leagueRef,
                mapOf("updatedAt" to FieldValue.serverTimestamp()),
            )
        }.addOnCompleteListener { onComplete(it.exception?.friendlyMessage()) }
    }

    /**
     * A stored fixture without a fixtureId field is compared by its document ID. Stored
     * participant IDs are upper-cased but not trimmed, while the input side is both trimmed and
     * upper-cased.
     */
    private fun DocumentSnapshot.sameFixtureIdentity(input: CloudLeagueFixtureInput): Boolean =
        (getString("fixtureId") ?: id) == input.fixtureId &&
            getString("seasonId") == input.seasonId.trim() &&
            getString("divisionId") == input.divisionId.trim() &&
            getLong("weekNumber")?.toInt() == input.weekNumber &&
            getString("homeParticipantId")?.uppercase(Locale.ROOT) ==
                input.homeParticipantId.trim().uppercase(Locale.ROOT) &&
            getString("awayParticipantId")?.uppercase(Locale.ROOT) ==
                input.awayParticipantId.trim().uppercase(Locale.ROOT)

    /**
     * Returns the participant's trimmed display name after rejecting missing, mismatched, inactive
     * or wrong-division registrations.
     */
    private fun validateParticipant(
        document: DocumentSnapshot,
        participantId: String,
        participantType: CloudLeagueParticipantType,
        divisionId: String,
    ): String {
        if (!document.exists()) {
            throw IllegalStateException("FIXTURE PARTICIPANT IS NOT REGISTERED")
        }
        val id = participantId.trim().uppercase(Locale.ROOT)
        if (document.getString("participantId")?.trim()?.uppercase(Locale.ROOT) != id) {
            throw IllegalStateException("FIXTURE PARTICIPANT ID DOES NOT MATCH")
        }
        // A participant with no recognized type falls back to the expected type and therefore
        // passes this check.
        if (document.getString("participantType").enumValue(participantType) != participantType) {
            throw IllegalStateException("FIXTURE PARTICIPANT TYPE DOES NOT MATCH")
        }
        // Only an explicit false rejects the participant; a missing active field is accepted.
        if (document.getBoolean("active") == false) {
            throw IllegalStateException("FIXTURE PARTICIPANT IS INACTIVE")
        }
        // A missing or blank divisionId means the participant may play in any division.
        val participantDivisionId = document.getString("divisionId")?.trim()
            ?.takeIf { it.isNotBlank() }
        if (participantDivisionId != null && participantDivisionId != divisionId.trim()) {
            throw IllegalStateException("FIXTURE PARTICIPANT BELONGS TO ANOTHER DIVISION")
        }
        // Names shorter than two characters after trimming count as missing.
        return document.getString("displayName")?.trim()?.takeIf { it.length >= 2 }
            ?: throw IllegalStateException("FIXTURE PARTICIPANT NAME IS MISSING")
    }

    /**
     * Matching is exact and case-sensitive: "draft" does not match DRAFT and yields the fallback.
     */
    private inline fun <reified T : Enum<T>> String?.enumValue(fallback: T): T =
        enumValues<T>().firstOrNull { it.name == this } ?: fallback

    /**
     * A message of 300 characters is upper-cased and cut to its first 220; a null or blank message
     * becomes the generic save error.
     */
    private fun Throwable.friendlyMessage(): String =
        message?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)?.take(220)
            ?: "SCHEDULE WEEK COULD NOT BE SAVED"

    companion object {
        private const val LEAGUES = "leagues"
        private const val SEASONS = "seasons"
        private const val DIVISIONS = "divisions"
        private const val PARTICIPANTS = "participants"
        private const val FIXTURES = "fixtures"

        /**
         * Runs without Firestore access, and a failed require throws IllegalArgumentException
         * carrying the quoted text.
         */
        fun draftInputs(
            seasonId: String,
            divisionId: String,
            week: CloudLeagueFixtureWeek,
        ): List<CloudLeagueFixtureInput> {
            require(seasonId.trim().isNotBlank()) { "SEASON ID IS REQUIRED" }
            require(divisionId.trim().isNotBlank()) { "DIVISION ID IS REQUIRED" }
            // Week 0 and week 1000 are both rejected.
            require(week.weekNumber in 1..999) { "WEEK NUMBER MUST BE BETWEEN 1 AND 999" }
            require(week.fixtures.isNotEmpty()) { "WEEK HAS NO FIXTURES TO SAVE" }
            // Every fixture must carry its week's number, so a week 3 list holding a week 4
            // fixture fails here before validatePlan runs.
            require(week.fixtures.all { it.weekNumber == week.weekNumber }) {
                "FIXTURE WEEK NUMBER DOES NOT MATCH ITS WEEK"
            }
            // Only the first three plan issues are joined with " • ", so five issues produce a
            // message listing three.
            CloudLeagueFixtureContract.validatePlan(listOf(week)).takeIf { it.isNotEmpty() }
                ?.let { issues -> throw IllegalArgumentException(issues.take(3).joinToString(" • ")) }
            // Produces one input per fixture with trimmed season and division IDs, participant IDs
            // trimmed and upper-cased, and DRAFT status; fixtureId is built from the untrimmed
            // arguments.
            return week.fixtures.map { fixture ->
                CloudLeagueFixtureInput(
                    fixtureId = CloudLeagueFixtureContract.safeFixtureId(
                        seasonId = seasonId,
                        divisionId = divisionId,
                        weekNumber = week.weekNumber,
                        homeParticipantId = fixture.homeParticipantId,
                        awayParticipantId = fixture.awayParticipantId,
                    ),
                    seasonId = seasonId.trim(),
                    divisionId = divisionId.trim(),
                    weekNumber = week.weekNumber,
                    homeParticipantId = fixture.homeParticipantId.trim().uppercase(Locale.ROOT),
                    homeParticipantName = fixture.homeParticipantName.trim(),
                    awayParticipantId = fixture.awayParticipantId.trim().uppercase(Locale.ROOT),
                    awayParticipantName = fixture.awayParticipantName.trim(),
                    status = CloudLeagueFixtureStatus.DRAFT,
                )
            }
        }
    }
}
