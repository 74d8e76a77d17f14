/*
 * Records one player-versus-player pairing of a team-league fixture as a child match and then
 * publishes it as a player assignment. addPairing runs cheap local checks, then looks up both
 * player profiles by their playerId field outside any transaction. savePairing then runs a
 * Firestore transaction: it reads the league, fixture, both league participants, both global
 * teams, both profiles and the child match slot, checks them, and creates the child match if it is
 * absent. The same transaction links the child to the fixture and returns a
 * CloudMatchAssignmentInput, which is passed to CloudMyMatchRepository.upsertLeagueAssignment only
 * after the commit. Failures inside the transaction are thrown with error(), so their upper-case
 * texts reach onComplete through friendlyMessage, and null means success.
 */
package com.talnetor

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

/**
 * By default the match repository is built from the same auth and database instances, so the
 * assignment write goes to the same project and signed-in user as the lineup write.
 */
class CloudLeagueTeamLineupRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val myMatchRepository: CloudMyMatchRepository =
        CloudMyMatchRepository(auth = auth, database = database)
) {
    /**
     * Fixtures, matches and participants are subcollections of leagues/{leagueId}, while teams and
     * players are top-level collections shared across leagues.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val FIXTURES = "fixtures"
        const val MATCHES = "matches"
        const val PARTICIPANTS = "participants"
        const val TEAMS = "teams"
        const val PLAYERS = "players"
    }

    /**
     * Checks run from cheapest to costliest: selection rules, sign-in, then league id, and only
     * then the network lookups. The first failure returns at once through onComplete.
     */
    fun addPairing(
        leagueId: String,
        selection: CloudLeagueTeamLineupSelection,
        onComplete: (String?) -> Unit
    ) {
        // A non-null result is the rejection message and is passed on unchanged.
        CloudLeagueTeamLineupContract.validate(selection)?.let {
            onComplete(it)
            return
        }

        // The signed-in user is needed later: its uid must appear in the league's directorUids and
        // is stamped as createdByUid and lineupUpdatedByUid.
        val user = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }

        // The trimmed id is used both as the league document id and as the assignment's sourceId
        // and assignmentId input.
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) {
            onComplete("LEAGUE ID IS REQUIRED")
            return
        }

        // Player profiles are stored at players/{uid} and found by their playerId field. A
        // transaction cannot query, so both profiles are found here and read again inside it; a
        // player with no profile gets a null reference.
        Tasks.whenAllSuccess<QuerySnapshot>(
            listOf(selection.homePlayerId, selection.awayPlayerId).map { playerId ->
                database.collection(PLAYERS)
                    .whereEqualTo("playerId", playerId.trim().uppercase())
                    .limit(1L)
                    .get()
            }
        ).addOnCompleteListener { profileLoad ->
            if (!profileLoad.isSuccessful) {
                // Either query failing fails the whole lookup, because whenAllSuccess only
                // succeeds when every task does.
                onComplete(friendlyMessage(profileLoad.exception))
                return@addOnCompleteListener
            }
            // whenAllSuccess keeps the order of the task list, so the first result is the home
            // player and the second is the away player. A query with no hits gives a null
            // reference, and globalPlayerName later rejects it as a missing profile.
            val (homePlayerRef, awayPlayerRef) = profileLoad.result.map { profiles ->
                profiles.documents.firstOrNull()?.let { database.collection(PLAYERS).document(it.id) }
            }
            savePairing(user, cleanLeagueId, selection, homePlayerRef, awayPlayerRef, onComplete)
        }
    }

    /**
     * Builds every document reference from normalised ids, then validates and writes inside one
     * transaction. The returned assignment is forwarded only once the transaction has committed.
     */
    private fun savePairing(
        user: FirebaseUser,
        cleanLeagueId: String,
        selection: CloudLeagueTeamLineupSelection,
        homePlayerRef: DocumentReference?,
        awayPlayerRef: DocumentReference?,
        onComplete: (String?) -> Unit
    ) {
        // Team and player ids are trimmed and upper-cased, while the fixture id and table name are
        // only trimmed. Fixture identity is therefore compared with exact case further down.
        val fixtureId = selection.fixtureId.trim()
        val homeTeamId = selection.homeTeamId.trim().uppercase()
        val awayTeamId = selection.awayTeamId.trim().uppercase()
        val homePlayerId = selection.homePlayerId.trim().uppercase()
        val awayPlayerId = selection.awayPlayerId.trim().uppercase()
        val selectedTableName = selection.tableName.trim()

        // The child match id is built from the fixture id and pairing number, so the pairing
        // number determines which match slot this save reads and fills.
        val childMatchId = CloudLeagueTeamLineupContract.childMatchId(
            fixtureId = fixtureId,
            pairingNumber = selection.pairingNumber
        )

        val leagueRef = database.collection(LEAGUES).document(cleanLeagueId)
        val fixtureRef = leagueRef.collection(FIXTURES)
            .document(CloudLeagueContract.safeDocumentId(fixtureId))
        val childMatchRef = leagueRef.collection(MATCHES)
            .document(CloudLeagueContract.safeDocumentId(childMatchId))
        val homeLeagueTeamRef = leagueRef.collection(PARTICIPANTS)
            .document(CloudLeagueContract.safeDocumentId(homeTeamId))
        val awayLeagueTeamRef = leagueRef.collection(PARTICIPANTS)
            .document(CloudLeagueContract.safeDocumentId(awayTeamId))
        // Global team documents are addressed by the upper-cased id as is, while league documents
        // go through safeDocumentId.
        val homeGlobalTeamRef = database.collection(TEAMS).document(homeTeamId)
        val awayGlobalTeamRef = database.collection(TEAMS).document(awayTeamId)

        // Firestore transactions need all reads before any write, so every snapshot is fetched
        // first. Any error() thrown aborts the transaction with nothing written, and the block may
        // run again if the data changes concurrently.
        database.runTransaction { transaction ->
            val league = transaction.get(leagueRef)
            val fixture = transaction.get(fixtureRef)
            val registeredHomeTeam = transaction.get(homeLeagueTeamRef)
            val registeredAwayTeam = transaction.get(awayLeagueTeamRef)
            val globalHomeTeam = transaction.get(homeGlobalTeamRef)
            val globalAwayTeam = transaction.get(awayGlobalTeamRef)
            val globalHomePlayer = homePlayerRef?.let(transaction::get)
            val globalAwayPlayer = awayPlayerRef?.let(transaction::get)
            // Read whether or not it exists; its presence decides between verifying an existing
            // match and creating a new one.
            val existingChild = transaction.get(childMatchRef)

            if (!league.exists()) error("LEAGUE NOT FOUND")
            if (!fixture.exists()) error("TEAM FIXTURE NOT FOUND")

            // A missing field or non-string entries leave an empty or smaller list, so a league
            // without directorUids rejects every user.
            val directors = (league.get("directorUids") as? List<*>)
                .orEmpty()
                .filterIsInstance<String>()
            if (user.uid !in directors) {
                error("LEAGUE DIRECTOR AUTHORITY REQUIRED")
            }

            // A missing or unrecognised status reads as DRAFT before the contract decides whether
            // lineups are allowed.
            val leagueStatus = league.enumValue("status", CloudLeagueStatus.DRAFT)
            CloudLeagueTeamLineupContract.validateLeagueStatus(leagueStatus)?.let { error(it) }

            // A league with no participantType field is treated as a team league.
            val participantType = league.enumValue(
                "participantType",
                CloudLeagueParticipantType.TEAM
            )
            if (participantType != CloudLeagueParticipantType.TEAM) {
                error("TEAM LINEUP IS ONLY FOR TEAM LEAGUES")
            }

            val fixtureStatus = fixture.enumValue("status", CloudLeagueFixtureStatus.DRAFT)
            CloudLeagueTeamLineupContract.validateFixtureStatus(fixtureStatus)?.let { error(it) }

            // The stored fixtureId is preferred because the document id went through
            // safeDocumentId and may differ from the raw id. The comparison is case-sensitive.
            val storedFixtureId = fixture.getString("fixtureId") ?: fixture.id
            if (storedFixtureId != fixtureId) {
                error("FIXTURE IDENTITY DOES NOT MATCH")
            }

            val seasonId = fixture.requiredString(
                "seasonId",
                "FIXTURE SEASON IS MISSING"
            )
            val divisionId = fixture.requiredString(
                "divisionId",
                "FIXTURE DIVISION IS MISSING"
            )
            val fixtureHomeTeamId = fixture.requiredString(
                "homeParticipantId",
                "HOME TEAM ID IS MISSING"
            ).uppercase()
            val fixtureAwayTeamId = fixture.requiredString(
                "awayParticipantId",
                "AWAY TEAM ID IS MISSING"
            ).uppercase()
            // Order matters: a selection with home and away swapped is rejected, because the child
            // match records team one as home and team two as away.
            if (
                fixtureHomeTeamId != homeTeamId ||
                fixtureAwayTeamId != awayTeamId
            ) {
                error("TEAM LINEUP DOES NOT MATCH THIS FIXTURE")
            }

            // Both league registrations must exist, be active teams, carry the same id, and sit in
            // the fixture's division; their display names are stored on the child match.
            val homeTeamName = registeredTeamName(
                expectedTeamId = homeTeamId,
                expectedDivisionId = divisionId,
                document = registeredHomeTeam
            )
            val awayTeamName = registeredTeamName(
                expectedTeamId = awayTeamId,
                expectedDivisionId = divisionId,
                document = registeredAwayTeam
            )

            // Each chosen player must be on their own side's locked global roster, for example the
            // home player on the home team.
            verifyRosterMembership(
                globalTeam = globalHomeTeam,
                expectedTeamId = homeTeamId,
                selectedPlayerId = homePlayerId,
                side = "HOME"
            )
            verifyRosterMembership(
                globalTeam = globalAwayTeam,
                expectedTeamId = awayTeamId,
                selectedPlayerId = awayPlayerId,
                side = "AWAY"
            )

            // A null snapshot here means the earlier playerId query found no profile.
            val homePlayerName = globalPlayerName(
                document = globalHomePlayer,
                expectedPlayerId = homePlayerId,
                side = "HOME"
            )
            val awayPlayerName = globalPlayerName(
                document = globalAwayPlayer,
                expectedPlayerId = awayPlayerId,
                side = "AWAY"
            )

            // The date, time and venue name are required, while venueId is optional unless a smart
            // table is selected.
            val scheduledAtMillis = fixture.getLong("scheduledAtMillis")
                ?: error("FIXTURE DATE/TIME IS MISSING")
            val venueName = fixture.requiredString("venueName", "FIXTURE VENUE IS MISSING")
            val venueId = fixture.getString("venueId").orEmpty().trim()

            // Non-string entries are dropped and names are trimmed, with blanks removed, before
            // the selected table is checked against the published list.
            val publishedTables = (fixture.get("tableNames") as? List<*>)
                .orEmpty()
                .filterIsInstance<String>()
                .map { it.trim() }
                .filter { it.isNotBlank() }
            CloudLeagueTeamLineupContract.validateTable(
                selectedTableName,
                publishedTables
            )?.let { error(it) }
            val publishedTableIds = (fixture.get("tableIds") as? List<*>)
                .orEmpty()
                .filterIsInstance<String>()
                .map { it.trim() }
                .filter { it.isNotBlank() }
            // Table ids are either absent altogether or given one per published table name; a
            // partial list is rejected.
            if (
                publishedTableIds.isNotEmpty() &&
                publishedTableIds.size != publishedTables.size
            ) {
                error("SMART TABLE IDENTITY IS INCOMPLETE")
            }
            // Table ids are positional: the id at a table name's index belongs to that table.
            val selectedTableIndex = publishedTables
                .indexOfFirst { it.equals(selectedTableName, ignoreCase = true) }
            // Example: tableNames ["T1","T2"], tableIds ["a","b"] and selection "t2" match
            // case-insensitively at index 1, giving "b". An unknown name gives index -1, getOrNull
            // returns null, and the result is "". When no ids are published, the sizes differ and
            // the result is also "".
            val selectedTableId =
                if (publishedTableIds.size == publishedTables.size) {
                    publishedTableIds.getOrNull(selectedTableIndex).orEmpty()
                } else {
                    ""
                }
            // A resolved table id is only meaningful together with the venue it belongs to.
            if (selectedTableId.isNotBlank() && venueId.isBlank()) {
                error("SMART TABLE VENUE IDENTITY IS MISSING")
            }

            // When the league has no defaultRaceTo, races go to 7.
            val raceTo = league.getLong("defaultRaceTo")?.toInt() ?: 7
            // A missing discipline reaches the contract as an empty string; a null result aborts
            // the save.
            val disciplineCode = CloudLeagueContract.canonicalDisciplineCode(
                league.getString("disciplineCode").orEmpty()
            ) ?: error("LEAGUE GAME IS INVALID")

            // A re-save of the same slot must describe the same pairing. Its stored status, or
            // READY if that is missing or unknown, drives the assignment status, so a match
            // already under way keeps its state in the assignment.
            val existingChildStatus = if (existingChild.exists()) {
                verifyExistingChild(
                    document = existingChild,
                    expectedMatchId = childMatchId,
                    expectedFixtureId = fixtureId,
                    expectedHomeTeamId = homeTeamId,
                    expectedAwayTeamId = awayTeamId,
                    expectedHomePlayerId = homePlayerId,
                    expectedAwayPlayerId = awayPlayerId,
                    expectedTableName = selectedTableName,
                    expectedTableId = selectedTableId
                )
                existingChild.enumValue(
                    field = "status",
                    fallback = CloudLeagueMatchStatus.READY
                )
            } else {
                CloudLeagueMatchStatus.READY
            }

            // An existing child match is never rewritten, so saving the same pairing again only
            // refreshes the fixture link and the assignment.
            if (!existingChild.exists()) {
                val childInput = CloudLeagueMatchInput(
                    matchId = childMatchId,
                    seasonId = seasonId,
                    divisionId = divisionId,
                    playerOneId = homePlayerId,
                    playerTwoId = awayPlayerId,
                    playerOneName = homePlayerName,
                    playerTwoName = awayPlayerName,
                    teamOneId = homeTeamId,
                    teamTwoId = awayTeamId,
                    scheduledAtMillis = scheduledAtMillis,
                    venue = venueName,
                    tableName = selectedTableName,
                    raceTo = raceTo,
                    status = CloudLeagueMatchStatus.READY,
                    venueId = if (selectedTableId.isBlank()) "" else venueId,
                    tableId = selectedTableId
                )
                // Contract validation runs on the same values that are written, before anything is
                // set in the transaction.
                CloudLeagueContract.validateMatch(childInput)?.let { error(it) }

                // The status is stored as the enum name, and updatedAt takes the server's commit
                // time rather than the device clock.
                val value = hashMapOf<String, Any>(
                    "matchId" to childMatchId,
                    "parentFixtureId" to fixtureId,
                    "pairingNumber" to selection.pairingNumber,
                    "seasonId" to seasonId,
                    "divisionId" to divisionId,
                    "playerOneId" to homePlayerId,
                    "playerTwoId" to awayPlayerId,
                    "playerOneName" to homePlayerName,
                    "playerTwoName" to awayPlayerName,
                    "teamOneId" to homeTeamId,
                    "teamTwoId" to awayTeamId,
                    "teamOneName" to homeTeamName,
                    "teamTwoName" to awayTeamName,
                    "scheduledAtMillis" to scheduledAtMillis,
                    "venue" to venueName,
                    "tableName" to selectedTableName,
                    "raceTo" to raceTo,
                    "status" to CloudLeagueMatchStatus.READY.name,
                    "disciplineCode" to disciplineCode,
                    "createdByUid" to user.uid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // venueId and tableId are written only when a table id was resolved, which matches
                // the input above where venueId is blank without a table.
                if (selectedTableId.isNotBlank()) {
                    value["venueId"] = venueId
                    value["tableId"] = selectedTableId
                }
                transaction.set(childMatchRef, value)
            }

            // This runs on every save. arrayUnion adds the child id only if it is not already
            // listed, and the fixture status is set to LINEUP_OPEN each time.
            transaction.update(
                fixtureRef,
                mapOf(
                    "status" to "LINEUP_OPEN",
                    "childMatchIds" to FieldValue.arrayUnion(childMatchId),
                    "lineupUpdatedByUid" to user.uid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )

            // The lambda's last value becomes the transaction result. It is built only after all
            // checks pass and carries the existing child's status where there is one.
            CloudMatchAssignmentInput(
                assignmentId = CloudLeagueContract.assignmentId(cleanLeagueId, childMatchId),
                source = CloudMatchAssignmentSource.LEAGUE,
                sourceId = cleanLeagueId,
                matchId = childMatchId,
                playerOneId = homePlayerId,
                playerTwoId = awayPlayerId,
                playerOneName = homePlayerName,
                playerTwoName = awayPlayerName,
                game = CloudLeagueContract.canonicalDisciplineName(disciplineCode),
                raceTo = raceTo,
                tableName = selectedTableName,
                venue = venueName,
                roundLabel = "TEAM NIGHT • $divisionId • PAIR ${selection.pairingNumber}",
                scheduledAtMillis = scheduledAtMillis,
                status = CloudLeagueContract.assignmentStatus(existingChildStatus),
                venueId = if (selectedTableId.isBlank()) "" else venueId,
                tableId = selectedTableId
            )
        }.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // Any message thrown by error() inside the transaction arrives here as the
                // exception.
                onComplete(friendlyMessage(task.exception))
                return@addOnCompleteListener
            }

            val input = task.result
            // Guards the nullable task result, so the callback never receives a half-built
            // assignment.
            if (input == null) {
                onComplete("TEAM LINEUP MATCH COULD NOT BE BUILT")
                return@addOnCompleteListener
            }

            // The child match and fixture are already committed at this point. An assignment
            // failure is reported as a message saying the match was saved, and nothing is rolled
            // back.
            myMatchRepository.upsertLeagueAssignment(input) { error ->
                onComplete(
                    if (error == null) {
                        null
                    } else {
                        "TEAM MATCH SAVED • MY MATCH REFRESH NEEDED • $error"
                    }
                )
            }
        }
    }

    /**
     * Accepts the league registration only if it exists, is a TEAM participant, is not explicitly
     * inactive, and has the expected upper-cased id and the fixture's trimmed division. A missing
     * active field counts as active.
     */
    private fun registeredTeamName(
        expectedTeamId: String,
        expectedDivisionId: String,
        document: com.google.firebase.firestore.DocumentSnapshot
    ): String {
        if (!document.exists()) error("LEAGUE TEAM IS NOT REGISTERED")
        if (document.getString("participantType") != CloudLeagueParticipantType.TEAM.name) {
            error("LEAGUE PARTICIPANT IS NOT A TEAM")
        }
        if (document.getBoolean("active") == false) error("LEAGUE TEAM IS INACTIVE")
        if (document.getString("participantId")?.trim()?.uppercase() != expectedTeamId) {
            error("LEAGUE TEAM IDENTITY DOES NOT MATCH")
        }
        if (document.getString("divisionId")?.trim() != expectedDivisionId) {
            error("LEAGUE TEAM IS NOT IN THIS DIVISION")
        }
        return document.requiredString(
            "displayName",
            "LEAGUE TEAM NAME IS MISSING"
        )
    }

    /**
     * Reads the team id from the teamId field, or from the document id if that field is missing.
     * The roster counts only when rosterLocked is exactly true, and roster entries are trimmed and
     * upper-cased before the membership test.
     */
    private fun verifyRosterMembership(
        globalTeam: com.google.firebase.firestore.DocumentSnapshot,
        expectedTeamId: String,
        selectedPlayerId: String,
        side: String
    ) {
        if (!globalTeam.exists()) error("$side GLOBAL TEAM RECORD IS MISSING")
        val teamId = globalTeam.getString("teamId")
            ?.trim()
            ?.uppercase()
            ?: globalTeam.id.uppercase()
        if (teamId != expectedTeamId) error("$side TEAM IDENTITY DOES NOT MATCH")
        if (globalTeam.getBoolean("rosterLocked") != true) {
            error("$side TEAM ROSTER MUST BE LOCKED BEFORE LINEUP")
        }
        val roster = (globalTeam.get("rosterPlayerIds") as? List<*>)
            .orEmpty()
            .filterIsInstance<String>()
            .map { it.trim().uppercase() }
        if (selectedPlayerId !in roster) {
            error("$side SHOOTER IS NOT ON THE LOCKED TEAM ROSTER")
        }
    }

    /**
     * Takes the player id from the profile's playerId field, or from the document id if that field
     * is missing. Only the exact eligibility value "SUSPENDED" blocks the player; a missing or
     * other value passes.
     */
    private fun globalPlayerName(
        document: com.google.firebase.firestore.DocumentSnapshot?,
        expectedPlayerId: String,
        side: String
    ): String {
        if (document == null || !document.exists()) error("$side PLAYER PROFILE IS MISSING")
        val playerId = document.getString("playerId")
            ?.trim()
            ?.uppercase()
            ?: document.id.uppercase()
        if (playerId != expectedPlayerId) error("$side PLAYER IDENTITY DOES NOT MATCH")
        if (document.getString("eligibility") == "SUSPENDED") {
            error("$side PLAYER IS SUSPENDED")
        }
        return document.requiredString(
            "displayName",
            "$side PLAYER NAME IS MISSING"
        )
    }

    /**
     * Trims the value and treats blank as missing, so a field holding "  " fails with the given
     * message just like an absent one.
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.requiredString(
        field: String,
        message: String
    ): String = getString(field)?.trim()?.takeIf { it.isNotBlank() }
        ?: error(message)

    /**
     * A missing field reads as an empty string, so comparisons against it never meet a null.
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.storedField(
        field: String
    ): String = getString(field).orEmpty().trim()

    /**
     * Match id and parent fixture id must match exactly, while team ids, player ids and table name
     * match ignoring case. The table id passes if either side is blank: for example, expected "b"
     * with stored "" passes, but stored "c" fails.
     */
    private fun verifyExistingChild(
        document: com.google.firebase.firestore.DocumentSnapshot,
        expectedMatchId: String,
        expectedFixtureId: String,
        expectedHomeTeamId: String,
        expectedAwayTeamId: String,
        expectedHomePlayerId: String,
        expectedAwayPlayerId: String,
        expectedTableName: String,
        expectedTableId: String
    ) {
        val matches =
            document.storedField("matchId") == expectedMatchId &&
                document.storedField("parentFixtureId") == expectedFixtureId &&
                document.storedField("teamOneId").equals(expectedHomeTeamId, true) &&
                document.storedField("teamTwoId").equals(expectedAwayTeamId, true) &&
                document.storedField("playerOneId").equals(expectedHomePlayerId, true) &&
                document.storedField("playerTwoId").equals(expectedAwayPlayerId, true) &&
                document.storedField("tableName").equals(expectedTableName, true) &&
                (
                    expectedTableId.isBlank() ||
                        document.storedField("tableId").isBlank() ||
                        document.storedField("tableId") == expectedTableId
                    )
        if (!matches) {
            error("PAIRING SLOT IS ALREADY ASSIGNED TO A DIFFERENT MATCH")
        }
    }

    /**
     * Matching is exact and case-sensitive against enum names, so "ready" or a missing field
     * yields the fallback.
     */
    private inline fun <reified T : Enum<T>> com.google.firebase.firestore.DocumentSnapshot.enumValue(
        field: String,
        fallback: T
    ): T = enumValues<T>().firstOrNull { it.name == getString(field) } ?: fallback

    /**
     * Upper-cases the exception message and keeps at most 240 characters; a null or blank message
     * becomes a generic save-failed text.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val message = error?.message
        return if (message.isNullOrBlank()) {
            "TEAM LINEUP SAVE FAILED"
        } else {
            message.uppercase().take(240)
        }
    }
}
