/*
 * Turns a scheduled player-versus-player league fixture into a ready match for a signed-in league
 * director. A Firestore transaction reads the league, the fixture and both participant documents,
 * checks each rule, and returns a CloudLeagueMatchInput without writing anything. Only after that
 * transaction succeeds is the match written through CloudLeagueRepository.upsertMatch. Only after
 * that write succeeds is the fixture marked READY with its child match id. Every outcome reaches
 * the caller through onComplete, where null means success and any other value is an uppercase
 * message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudLeaguePlayerFixtureActivationRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val leagueRepository: CloudLeagueRepository = CloudLeagueRepository(auth, database)
) {
    private companion object {
        const val LEAGUES = "leagues"
        const val FIXTURES = "fixtures"
        const val PARTICIPANTS = "participants"
    }

    fun activateScheduledFixture(
        leagueId: String,
        fixtureId: String,
        onComplete: (String?) -> Unit
    ) {
        // A missing user ends the call at once, because the director check inside the transaction
        // needs the uid.
        val user = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        // The trimmed ids are used for the lookups and for the identity check later, so " F1 " and
        // "F1" address the same fixture.
        val cleanLeagueId = leagueId.trim()
        val cleanFixtureId = fixtureId.trim()
        if (cleanLeagueId.isBlank() || cleanFixtureId.isBlank()) {
            onComplete("LEAGUE AND FIXTURE ARE REQUIRED")
            return
        }
        val leagueReference = database.collection(LEAGUES).document(cleanLeagueId)
        val fixtureReference = leagueReference.collection(FIXTURES)
            .document(CloudLeagueContract.safeDocumentId(cleanFixtureId))
        // The transaction only reads. Any IllegalStateException thrown inside it fails the task,
        // and its message reaches the caller through friendlyMessage.
        database.runTransaction { transaction ->
            val league = transaction.get(leagueReference)
            val fixture = transaction.get(fixtureReference)
            if (!league.exists()) throw IllegalStateException("LEAGUE NOT FOUND")
            if (!fixture.exists()) throw IllegalStateException("FIXTURE NOT FOUND")
            // A directorUids field that is missing or is not a list counts as empty, so the caller
            // is refused.
            val directors = league.get("directorUids") as? List<*>
            if (!directors.orEmpty().filterIsInstance<String>().contains(user.uid)) {
                throw IllegalStateException("LEAGUE DIRECTOR AUTHORITY REQUIRED")
            }
            // A missing or unknown status string falls back to the given default; for example, an
            // absent league status reads as DRAFT before it is validated.
            val leagueStatus = enumValue(league.getString("status"), CloudLeagueStatus.DRAFT)
            CloudLeaguePlayerFixtureActivationContract.validateLeagueStatus(leagueStatus)
                ?.let { error -> throw IllegalStateException(error) }
            val participantType = enumValue(league.getString("participantType"), CloudLeagueParticipantType.TEAM)
            CloudLeaguePlayerFixtureActivationContract.validateParticipantType(participantType)
                ?.let { error -> throw IllegalStateException(error) }
            val fixtureStatus = enumValue(fixture.getString("status"), CloudLeagueFixtureStatus.DRAFT)
            // READY gets its own message, so a repeated activation can be told apart from a
            // fixture in any other non-scheduled state.
            if (fixtureStatus == CloudLeagueFixtureStatus.READY) throw IllegalStateException("FIXTURE IS ALREADY READY")
            if (fixtureStatus != CloudLeagueFixtureStatus.SCHEDULED) throw IllegalStateException("FIXTURE MUST BE SCHEDULED FIRST")
            // The stored fixtureId must equal the trimmed request id. When that field is absent,
            // the document id is compared instead, and it can differ if safeDocumentId changed it.
            val storedFixtureId = fixture.getString("fixtureId") ?: fixture.id
            if (storedFixtureId != cleanFixtureId) throw IllegalStateException("FIXTURE IDENTITY DOES NOT MATCH")
            val seasonId = requiredString(fixture.getString("seasonId"), "FIXTURE SEASON IS MISSING")
            val divisionId = requiredString(fixture.getString("divisionId"), "FIXTURE DIVISION IS MISSING")
            // Player ids are uppercased with Locale.ROOT so they match the uppercased
            // participantId comparison in registeredPlayerName.
            val playerOneId = requiredString(fixture.getString("homeParticipantId"), "HOME PLAYER ID IS MISSING").uppercase(Locale.ROOT)
            val playerTwoId = requiredString(fixture.getString("awayParticipantId"), "AWAY PLAYER ID IS MISSING").uppercase(Locale.ROOT)
            val scheduledAt = fixture.getLong("scheduledAtMillis") ?: throw IllegalStateException("FIXTURE DATE/TIME IS MISSING")
            val venueName = requiredString(fixture.getString("venueName"), "FIXTURE VENUE IS MISSING")
            // venueId is optional here and only becomes required when a smart table id is present.
            val venueId = (fixture.getString("venueId") ?: "").trim()
            val tableNames = (fixture.get("tableNames") as? List<*>).orEmpty().filterIsInstance<String>()
                .map(String::trim)
                .filter(String::isNotBlank)
            // Blank names are dropped before validateTables sees them, and tableNames.single()
            // below throws unless exactly one name remains.
            CloudLeaguePlayerFixtureActivationContract.validateTables(tableNames)
                ?.let { error -> throw IllegalStateException(error) }
            val tableIds = (fixture.get("tableIds") as? List<*>).orEmpty().filterIsInstance<String>()
                .map(String::trim)
                .filter(String::isNotBlank)
            // When table ids are given there must be one per table name; for example, two ids with
            // one name fails.
            if (tableIds.isNotEmpty() && tableIds.size != tableNames.size) {
                throw IllegalStateException("SMART TABLE IDENTITY IS INCOMPLETE")
            }
            // With no id or with more than one, singleOrNull gives null and tableId becomes empty,
            // so the match carries no smart table.
            val tableId = tableIds.singleOrNull().orEmpty()
            if (tableId.isNotBlank() && venueId.isBlank()) {
                throw IllegalStateException("SMART TABLE VENUE IDENTITY IS MISSING")
            }

            // Both participant documents are read in the same transaction, with their ids passed
            // through safeDocumentId just as the fixture id was.
            val playerOne = transaction.get(
                leagueReference.collection(PARTICIPANTS).document(CloudLeagueContract.safeDocumentId(playerOneId))
            )
            val playerTwo = transaction.get(
                leagueReference.collection(PARTICIPANTS).document(CloudLeagueContract.safeDocumentId(playerTwoId))
            )
            val playerOneName = registeredPlayerName(playerOneId, divisionId, playerOne)
            val playerTwoName = registeredPlayerName(playerTwoId, divisionId, playerTwo)
            // raceTo defaults to 7 when the league has no defaultRaceTo, and a stored Long is
            // narrowed to Int.
            val raceTo = league.getLong("defaultRaceTo")?.toInt() ?: 7
            CloudLeagueMatchInput(
                matchId = CloudLeaguePlayerFixtureActivationContract.matchIdForFixture(cleanFixtureId),
                seasonId = seasonId,
                divisionId = divisionId,
                playerOneId = playerOneId,
                playerTwoId = playerTwoId,
                playerOneName = playerOneName,
                playerTwoName = playerTwoName,
                scheduledAtMillis = scheduledAt,
                venue = venueName,
                tableName = tableNames.single(),
                raceTo = raceTo,
                status = CloudLeagueMatchStatus.READY,
                // The venue identity is only carried along with a smart table.
                venueId = venueId.takeIf { tableId.isNotBlank() }.orEmpty(),
                tableId = tableId
            ).also { input -> CloudLeagueContract.validateMatch(input)?.let { throw IllegalStateException(it) } }
        }.addOnCompleteListener { validation ->
            if (!validation.isSuccessful) {
                // Transaction failures, including every rule check above, end here with the thrown
                // message.
                onComplete(validation.exception.friendlyMessage())
                return@addOnCompleteListener
            }
            // A successful transaction that has a null result is still reported as a failure.
            val input = validation.result ?: run {
                onComplete("PLAYER MATCH COULD NOT BE BUILT")
                return@addOnCompleteListener
            }
            // The match is written first, so if this write fails the fixture stays SCHEDULED and
            // activation can be tried again.
            leagueRepository.upsertMatch(cleanLeagueId, input) { matchError ->
                if (matchError != null) {
                    onComplete(matchError)
                    return@upsertMatch
                }
                // This update runs outside the transaction. If it fails, the match is already
                // written while the fixture still reads SCHEDULED, and the message returned says
                // so.
                fixtureReference.update(
                    mapOf(
                        "status" to "READY",
                        "childMatchId" to input.matchId,
                        "activatedByUid" to user.uid,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).addOnCompleteListener { update ->
                    onComplete(
                        if (update.isSuccessful) null
                        else "MATCH IS IN MY MATCH • FIXTURE STATUS REFRESH NEEDED • ${update.exception.friendlyMessage()}"
                    )
                }
            }
        }
    }

    /**
     * Requires that the participant document exists, is a PLAYER, is not marked inactive, and has
     * the expected uppercased id and division; it then returns the trimmed display name. Any
     * mismatch throws, which fails the surrounding transaction.
     */
    private fun registeredPlayerName(
        expectedPlayerId: String,
        expectedDivisionId: String,
        document: DocumentSnapshot
    ): String {
        if (!document.exists()) throw IllegalStateException("LEAGUE PLAYER IS NOT REGISTERED")
        if (document.getString("participantType") != "PLAYER") {
            throw IllegalStateException("LEAGUE PARTICIPANT IS NOT A PLAYER")
        }
        // Only an explicit false counts as inactive, so a document with no active field passes.
        if (document.getBoolean("active") == false) throw IllegalStateException("LEAGUE PLAYER IS INACTIVE")
        if (document.getString("participantId")?.trim()?.uppercase(Locale.ROOT) != expectedPlayerId) {
            throw IllegalStateException("LEAGUE PLAYER ID DOES NOT MATCH")
        }
        if (document.getString("divisionId")?.trim() != expectedDivisionId) {
            throw IllegalStateException("LEAGUE PLAYER IS NOT IN THIS DIVISION")
        }
        return requiredString(document.getString("displayName"), "LEAGUE PLAYER NAME IS MISSING")
    }

    /**
     * Trims the value and rejects null or blank input; for example, "  " throws with the given
     * message.
     */
    private fun requiredString(value: String?, message: String): String {
        return value?.trim()?.takeUnless { it.isBlank() } ?: throw IllegalStateException(message)
    }

    /**
     * Compares raw against the constant names exactly, case included, so null, "ready" or any
     * unknown name all give the fallback.
     */
    private fun <T : Enum<T>> enumValue(raw: String?, fallback: T): T {
        return fallback.declaringJavaClass.enumConstants?.firstOrNull { it.name == raw } ?: fallback
    }

    /**
     * A null or blank message falls back to the generic text; any other message is uppercased and
     * cut to 220 characters.
     */
    private fun Throwable?.friendlyMessage(): String {
        val message = this?.message?.takeIf { it.isNotBlank() }
        return message?.uppercase(Locale.ROOT)?.take(220) ?: "PLAYER FIXTURE ACTIVATION FAILED"
    }
}
