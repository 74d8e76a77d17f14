/*
 * Schedules a draft league fixture in Firestore. It first checks the signed-in user and the input
 * locally, then in one transaction reads the league, fixture, venue and any smart-table locator
 * documents, confirms director authority, statuses and table identity, and writes the schedule.
 * scheduleFixture reports through onComplete: null means success, and any other value is an
 * uppercase message. Local input failures call back at once, before any database call. Transaction
 * failures reach the callback through friendlyMessage. enumValue turns stored status strings into
 * enums with a fallback, and the companion holds the collection names.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/**
 * Both dependencies default to the Firebase singletons and can be passed in instead.
 */
class CloudLeagueFixtureScheduleRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * The three input lists are parallel by index: tableNames[i], tableIds[i] and tableLocators[i]
     * describe the same table. The two smart lists may both be empty.
     */
    fun scheduleFixture(
        leagueId: String,
        input: CloudLeagueFixtureScheduleInput,
        onComplete: (String?) -> Unit
    ) {
        val actor = auth.currentUser
        if (actor == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }

        val safeLeagueId = leagueId.trim()
        val safeFixtureId = input.fixtureId.trim()
        val safeVenueId = input.venueId.trim()
        // Blank entries are dropped after trimming, so ["T1", " ", "T2 "] becomes ["T1", "T2"].
        // Index alignment between the lists is checked only after this filtering.
        val selectedTables = input.tableNames.map(String::trim).filter(String::isNotBlank)
        val smartTableIds = input.tableIds.map(String::trim).filter(String::isNotBlank)
        val smartTableLocators = input.tableLocators.map(String::trim).filter(String::isNotBlank)
        // Smart-table mode turns on if either list has an entry. From then on, both lists must
        // have the same length as the table names.
        val usesSmartTables = smartTableIds.isNotEmpty() || smartTableLocators.isNotEmpty()

        if (safeLeagueId.isBlank()) {
            onComplete("LEAGUE ID IS REQUIRED")
            return
        }
        if (safeFixtureId.isBlank()) {
            onComplete("FIXTURE ID IS REQUIRED")
            return
        }
        if (input.scheduledAtMillis <= 0L) {
            onComplete("VALID DATE AND TIME ARE REQUIRED")
            return
        }
        if (safeVenueId.isBlank()) {
            onComplete("CHOOSE A REAL LEAGUE VENUE")
            return
        }
        if (selectedTables.isEmpty()) {
            onComplete("ASSIGN AT LEAST ONE TABLE")
            return
        }
        if (selectedTables.size > 32) {
            onComplete("FIXTURE CANNOT RESERVE MORE THAN 32 TABLES")
            return
        }
        // Uniqueness ignores case, so "Table 1" and "TABLE 1" collide. Locale.ROOT keeps the
        // uppercase mapping independent of the device locale.
        val normalisedTables = selectedTables.map { it.uppercase(java.util.Locale.ROOT) }
        if (normalisedTables.distinct().size != selectedTables.size) {
            onComplete("TABLE NAMES MUST BE UNIQUE")
            return
        }
        // Example: 2 table names, 2 ids and 1 locator give 1 != 2, so the request is rejected.
        if (usesSmartTables &&
            (smartTableIds.size != selectedTables.size ||
                smartTableLocators.size != selectedTables.size)
        ) {
            onComplete("SMART TABLE IDENTITY MUST MATCH EVERY RESERVED TABLE")
            return
        }
        // These uniqueness checks also run without smart tables, where empty lists pass trivially.
        if (smartTableIds.distinct().size != smartTableIds.size) {
            onComplete("SMART TABLE IDS MUST BE UNIQUE")
            return
        }
        if (smartTableLocators.distinct().size != smartTableLocators.size) {
            onComplete("SMART TABLE QR LOCATORS MUST BE UNIQUE")
            return
        }
        if (smartTableIds.any { it.length > 120 }) {
            onComplete("SMART TABLE ID IS TOO LONG")
            return
        }
        // validateLocator returns null for a valid locator, so any non-null reason rejects the
        // request.
        if (smartTableLocators.any {
                BilliardHutchSmartTableContract.validateLocator(it) != null
            }
        ) {
            onComplete("SMART TABLE QR LOCATOR IS INVALID")
            return
        }

        // Fixture and venue ids pass through safeDocumentId to form document keys. Each locator is
        // used directly as a document id, and the references keep the table order.
        val leagueReference = database.collection(LEAGUES).document(safeLeagueId)
        val fixtureReference = leagueReference
            .collection(FIXTURES)
            .document(CloudLeagueContract.safeDocumentId(safeFixtureId))
        val venueReference = leagueReference
            .collection(VENUES)
            .document(CloudLeagueContract.safeDocumentId(safeVenueId))
        val smartTableReferences = smartTableLocators.map { locator ->
            database.collection(SMART_TABLE_LOCATORS).document(locator)
        }

        // All reads happen before any write, as Firestore transactions require. Firestore may
        // rerun this block if the documents change under it.
        database
            .runTransaction { transaction ->
                val leagueSnapshot = transaction.get(leagueReference)
                val fixtureSnapshot = transaction.get(fixtureReference)
                val venueSnapshot = transaction.get(venueReference)
                // The snapshots keep the locator order, so index i lines up with selectedTables[i]
                // and smartTableIds[i].
                val smartTableSnapshots = smartTableReferences.map(transaction::get)

                // Each check throws, which aborts the transaction without writing. The exception's
                // message then goes to friendlyMessage.
                if (!leagueSnapshot.exists()) {
                    throw IllegalStateException("LEAGUE NOT FOUND")
                }
                if (!fixtureSnapshot.exists()) {
                    throw IllegalStateException("FIXTURE NOT FOUND")
                }
                if (!venueSnapshot.exists()) {
                    throw IllegalStateException("VENUE NOT FOUND")
                }

                // A missing field, a non-list value or non-string entries give an empty list, so
                // only users listed as directors pass.
                val directorUids = (leagueSnapshot.get("directorUids") as? List<*>)
                    ?.filterIsInstance<String>()
                    ?: emptyList()
                if (!directorUids.contains(actor.uid)) {
                    throw IllegalStateException("LEAGUE DIRECTOR AUTHORITY REQUIRED")
                }

                // A missing or unknown status falls back to DRAFT, so such a league counts as
                // open.
                val leagueStatus = leagueSnapshot.getString("status")
                    .enumValue(CloudLeagueStatus.DRAFT)
                if (leagueStatus in setOf(
                        CloudLeagueStatus.COMPLETE,
                        CloudLeagueStatus.CANCELLED
                    )
                ) {
                    throw IllegalStateException("CLOSED LEAGUE CANNOT SCHEDULE FIXTURES")
                }

                // A missing status also counts as DRAFT and can be scheduled. An already SCHEDULED
                // fixture is rejected.
                val fixtureStatus = fixtureSnapshot.getString("status")
                    .enumValue(CloudLeagueFixtureStatus.DRAFT)
                if (fixtureStatus != CloudLeagueFixtureStatus.DRAFT) {
                    throw IllegalStateException("ONLY DRAFT FIXTURES CAN BE SCHEDULED HERE")
                }

                // The stored fixtureId field wins, and the document id is used only when that
                // field is absent. This confirms that the keyed document holds the requested
                // fixture.
                val criticalFixtureId = fixtureSnapshot.getString("fixtureId") ?: fixtureSnapshot.id
                if (criticalFixtureId != safeFixtureId) {
                    throw IllegalStateException("FIXTURE IDENTITY DOES NOT MATCH")
                }

                val venueName = venueSnapshot.getString("displayName")
                    ?.trim()
                    ?.takeIf(String::isNotBlank)
                    ?: throw IllegalStateException("VENUE NAME IS MISSING")
                // A missing tableCount becomes 0 and is rejected. The Long is narrowed to Int.
                val tableCount = venueSnapshot.getLong("tableCount")?.toInt() ?: 0
                if (tableCount <= 0) {
                    throw IllegalStateException("VENUE HAS NO AVAILABLE TABLE COUNT")
                }
                if (selectedTables.size > tableCount) {
                    throw IllegalStateException("FIXTURE REQUESTS MORE TABLES THAN THIS VENUE HAS")
                }

                if (usesSmartTables) {
                    // Example: at index 1 the label is selectedTables[1], say "T2". A stored
                    // tableDisplayName of " t2 " matches, because it is trimmed and compared
                    // ignoring case.
                    smartTableSnapshots.forEachIndexed { index, snapshot ->
                        val label = selectedTables[index]
                        // A missing document, and an active flag that is absent or false, both
                        // count as inactive.
                        if (!snapshot.exists() || snapshot.getBoolean("active") != true) {
                            throw IllegalStateException("SMART TABLE $label IS NOT ACTIVE")
                        }
                        if (snapshot.getString("publicLocator") != smartTableLocators[index]) {
                            throw IllegalStateException("SMART TABLE QR IDENTITY DOES NOT MATCH")
                        }
                        if (snapshot.getString("leagueId") != safeLeagueId) {
                            throw IllegalStateException("SMART TABLE BELONGS TO ANOTHER LEAGUE")
                        }
                        if (snapshot.getString("venueId") != safeVenueId) {
                            throw IllegalStateException("SMART TABLE BELONGS TO ANOTHER VENUE")
                        }
                        if (snapshot.getString("tableId") != smartTableIds[index]) {
                            throw IllegalStateException("SMART TABLE PERMANENT ID DOES NOT MATCH")
                        }
                        val resolvedDisplayName = snapshot.getString("tableDisplayName").orEmpty()
                        if (!resolvedDisplayName.trim().equals(label, ignoreCase = true)) {
                            throw IllegalStateException("SMART TABLE NAME DOES NOT MATCH")
                        }
                    }
                }

                // A missing participantType defaults to TEAM, so the player table rule applies
                // only when PLAYER is stored.
                val participantType = leagueSnapshot.getString("participantType")
                    .enumValue(CloudLeagueParticipantType.TEAM)
                if (participantType == CloudLeagueParticipantType.PLAYER) {
                    CloudLeaguePlayerFixtureActivationContract.validateTables(
                        selectedTables
                    )?.let {
                        throw IllegalStateException(it)
                    }
                }

                // The remaining fixture fields are required, and any missing one aborts the
                // transaction.
                val seasonId = fixtureSnapshot.getString("seasonId")
                    ?: throw IllegalStateException("FIXTURE SEASON IS MISSING")
                val divisionId = fixtureSnapshot.getString("divisionId")
                    ?: throw IllegalStateException("FIXTURE DIVISION IS MISSING")
                val weekNumber = fixtureSnapshot.getLong("weekNumber")?.toInt()
                    ?: throw IllegalStateException("FIXTURE WEEK IS MISSING")
                val homeParticipantId = fixtureSnapshot.getString("homeParticipantId")
                    ?: throw IllegalStateException("HOME PARTICIPANT IS MISSING")
                val homeParticipantName = fixtureSnapshot.getString("homeParticipantName")
                    ?: throw IllegalStateException("HOME PARTICIPANT NAME IS MISSING")
                val awayParticipantId = fixtureSnapshot.getString("awayParticipantId")
                    ?: throw IllegalStateException("AWAY PARTICIPANT IS MISSING")
                val awayParticipantName = fixtureSnapshot.getString("awayParticipantName")
                    ?: throw IllegalStateException("AWAY PARTICIPANT NAME IS MISSING")

                // The full fixture is rebuilt from stored data plus the new schedule. It is then
                // checked by the shared contract, and a non-null result string aborts.
                val scheduledFixture = CloudLeagueFixtureInput(
                    fixtureId = criticalFixtureId,
                    seasonId = seasonId,
                    divisionId = divisionId,
                    weekNumber = weekNumber,
                    homeParticipantId = homeParticipantId,
                    homeParticipantName = homeParticipantName,
                    awayParticipantId = awayParticipantId,
                    awayParticipantName = awayParticipantName,
                    scheduledAtMillis = input.scheduledAtMillis,
                    venueId = safeVenueId,
                    venueName = venueName,
                    tableNames = selectedTables,
                    status = CloudLeagueFixtureStatus.SCHEDULED,
                    tableIds = smartTableIds
                )
                CloudLeagueFixtureContract.validate(
                    scheduledFixture,
                    participantType
                )?.let {
                    throw IllegalStateException(it)
                }

                // update changes only the listed fields and leaves the rest of the fixture
                // document as it is. The status is stored as the enum name, and both writes commit
                // together.
                transaction.update(
                    fixtureReference,
                    mapOf(
                        "scheduledAtMillis" to input.scheduledAtMillis,
                        "venueId" to safeVenueId,
                        "venueName" to venueName,
                        "tableNames" to selectedTables,
                        "tableIds" to smartTableIds,
                        "status" to CloudLeagueFixtureStatus.SCHEDULED.name,
                        "scheduledByUid" to actor.uid,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                // The league's updatedAt is bumped in the same commit, so readers of the league
                // see that it changed.
                transaction.update(
                    leagueReference,
                    mapOf("updatedAt" to FieldValue.serverTimestamp())
                )
            }
            .addOnCompleteListener { task ->
                val errorMessage = task.exception?.let(::friendlyMessage)
                onComplete(errorMessage)
            }
    }

    /**
     * The match is exact and case-sensitive: "scheduled" or null returns the fallback.
     */
    private inline fun <reified T : Enum<T>> String?.enumValue(fallback: T): T =
        enumValues<T>().firstOrNull { it.name == this } ?: fallback

    /**
     * A null or blank message gives the default text. Otherwise the message is uppercased and cut
     * to 220 characters, so "venue not found" becomes "VENUE NOT FOUND".
     */
    private fun friendlyMessage(error: Throwable): String =
        error.message
            ?.takeIf(String::isNotBlank)
            ?.uppercase(java.util.Locale.ROOT)
            ?.take(220)
            ?: "FIXTURE COULD NOT BE SCHEDULED"

    /**
     * LEAGUES and SMART_TABLE_LOCATORS are top-level collections. FIXTURES and VENUES are
     * subcollections under each league document.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val FIXTURES = "fixtures"
        const val VENUES = "venues"
        const val SMART_TABLE_LOCATORS = "smartTableLocators"
    }
}
