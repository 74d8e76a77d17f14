/*
 * Writes cue-sport league records to Firestore: a league document in the leagues collection, plus
 * seasons, divisions, venues, participants and matches in subcollections under that league. Before
 * any write, each public method checks its input, either through CloudLeagueContract or with its
 * own rules, and then requires a signed-in Firebase user. Results come back through a callback
 * that gets an error string or null, and the create methods also pass the new document id.
 * upsertMatch first reads the league to get its discipline, then writes the match. Only after that
 * write succeeds does it pass an assignment to CloudMyMatchRepository, along with the caller's
 * callback.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.Locale

/**
 * By default the match-assignment repository is built with the same auth and database instances,
 * so both repositories write through the same Firestore client.
 */
class CloudLeagueRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val myMatchRepository: CloudMyMatchRepository = CloudMyMatchRepository(auth, database),
) {
    /**
     * Runs its checks in a fixed order: input validation, then sign-in, then the discipline check.
     * The first failure reports once and writes nothing. The creator is stored as owner and sole
     * director, and the league starts in DRAFT.
     */
    fun createLeague(
        input: CloudLeagueInput,
        onComplete: (leagueId: String?, error: String?) -> Unit,
    ) {
        CloudLeagueContract.validateLeague(input)?.let {
            onComplete(null, it)
            return
        }

        val user = auth.currentUser ?: run {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }

        // Calling document() with no arguments creates a random id on the client, so the id can be
        // stored inside the data before the write. If the discipline check below fails, that
        // reference is dropped and nothing is written.
        val document = database.collection(LEAGUES).document()
        val cleanDiscipline = CloudLeagueContract.canonicalDisciplineCode(input.disciplineCode)
            ?: run {
                onComplete(null, "CHOOSE A VALID CUE-SPORT GAME")
                return
            }
        // For example, a name of "  Metro 8-Ball " is stored as "Metro 8-Ball", with nameSearch
        // "metro 8-ball". Locale.ROOT keeps the lowercasing the same whatever the device locale.
        val data = hashMapOf<String, Any?>(
            "leagueId" to document.id,
            "name" to input.name.trim(),
            "nameSearch" to input.name.trim().lowercase(Locale.ROOT),
            "countryCode" to CloudLeagueContract.normalizeCountry(input.countryCode),
            "regionCode" to CloudLeagueContract.normalizeRegion(input.regionCode),
            "city" to input.city.trim(),
            "timeZoneId" to input.timeZoneId.trim(),
            "disciplineCode" to cleanDiscipline,
            "participantType" to input.participantType.name,
            "competitionDivision" to input.competitionDivision.name,
            "defaultRaceTo" to input.defaultRaceTo,
            "status" to CloudLeagueStatus.DRAFT.name,
            "ownerUid" to user.uid,
            "directorUids" to listOf(user.uid),
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp(),
        )

        // The field is written only when the trimmed value is not blank: " jr-1 " becomes "JR-1",
        // while null or "   " leaves the field out.
        input.juniorPolicyId?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { data["juniorPolicyId"] = it.uppercase(Locale.ROOT) }

        // On success the callback gets the new id; on failure it gets a null id and the shortened
        // exception text.
        document.set(data).addOnCompleteListener { task ->
            onComplete(
                if (task.isSuccessful) document.id else null,
                task.exception?.let(::friendlyMessage),
            )
        }
    }

    /**
     * Writes under leagues/{leagueId}/seasons without reading the league first, so leagueId is
     * used exactly as given. Sign-in is required, but the user's uid is not stored on the season.
     */
    fun createSeason(
        leagueId: String,
        input: CloudLeagueSeasonInput,
        onComplete: (seasonId: String?, error: String?) -> Unit,
    ) {
        CloudLeagueContract.validateSeason(input)?.let {
            onComplete(null, it)
            return
        }
        if (auth.currentUser == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }

        val document = database.collection(LEAGUES)
            .document(leagueId)
            .collection(SEASONS)
            .document()
        val data = hashMapOf<String, Any?>(
            "seasonId" to document.id,
            "seasonName" to input.seasonName.trim(),
            "startsAtMillis" to input.startsAtMillis,
            "endsAtMillis" to input.endsAtMillis,
            "status" to CloudLeagueStatus.DRAFT.name,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp(),
        )
        // The registration close time is optional, and the field is left out when it is null.
        input.registrationClosesAtMillis?.let {
            data["registrationClosesAtMillis"] = it
        }

        document.set(data).addOnCompleteListener { task ->
            onComplete(
                if (task.isSuccessful) document.id else null,
                task.exception?.let(::friendlyMessage),
            )
        }
    }

    /**
     * Same flow as createSeason, but there are no optional fields, so a fixed map is enough.
     */
    fun createDivision(
        leagueId: String,
        input: CloudLeagueDivisionInput,
        onComplete: (divisionId: String?, error: String?) -> Unit,
    ) {
        CloudLeagueContract.validateDivision(input)?.let {
            onComplete(null, it)
            return
        }
        if (auth.currentUser == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }

        val document = database.collection(LEAGUES)
            .document(leagueId)
            .collection(DIVISIONS)
            .document()

        document.set(
            mapOf(
                "divisionId" to document.id,
                "divisionName" to input.divisionName.trim(),
                "regionCode" to CloudLeagueContract.normalizeRegion(input.regionCode),
                "city" to input.city.trim(),
                "maxParticipants" to input.maxParticipants,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            )
        ).addOnCompleteListener { task ->
            onComplete(
                if (task.isSuccessful) document.id else null,
                task.exception?.let(::friendlyMessage),
            )
        }
    }

    /**
     * The document id is derived from venueId, so calling again with the same venueId updates the
     * same venue. Because of the merge, fields not in this map stay as they were. No createdAt is
     * set here.
     */
    fun upsertVenue(
        leagueId: String,
        input: CloudLeagueVenueInput,
        onComplete: (error: String?) -> Unit,
    ) {
        CloudLeagueContract.validateVenue(input)?.let {
            onComplete(it)
            return
        }
        if (auth.currentUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }

        database.collection(LEAGUES)
            .document(leagueId)
            .collection(VENUES)
            .document(CloudLeagueContract.safeDocumentId(input.venueId))
            .set(
                mapOf(
                    "venueId" to input.venueId.trim(),
                    "displayName" to input.displayName.trim(),
                    "city" to input.city.trim(),
                    "regionCode" to CloudLeagueContract.normalizeRegion(input.regionCode),
                    "countryCode" to CloudLeagueContract.normalizeCountry(input.countryCode),
                    "tableCount" to input.tableCount,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            )
            .addOnCompleteListener { task ->
                onComplete(task.exception?.let(::friendlyMessage))
            }
    }

    /**
     * Does its own checks instead of a contract validator: sign-in, then the id format for the
     * participant type, then the name length.
     */
    fun registerParticipant(
        leagueId: String,
        participantId: String,
        displayName: String,
        participantType: CloudLeagueParticipantType,
        onComplete: (error: String?) -> Unit,
    ) {
        if (auth.currentUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        // For example, " bhl-us-abcd1234efgh " becomes "BHL-US-ABCD1234EFGH". That matches the
        // player pattern: the prefix, two letters, then twelve letters or digits. Team ids take
        // eight.
        val cleanParticipantId = participantId.trim().uppercase(Locale.ROOT)
        // This when is used as an expression with no else branch, so a new participant type will
        // not compile until it gets a pattern here.
        val validId = when (participantType) {
            CloudLeagueParticipantType.TEAM ->
                cleanParticipantId.matches(Regex("^BHT-[A-Z]{2}-[A-Z0-9]{8}$"))
            CloudLeagueParticipantType.PLAYER ->
                cleanParticipantId.matches(Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$"))
        }
        if (!validId) {
            onComplete("PERMANENT BILLIARDHUTCH PARTICIPANT ID IS REQUIRED")
            return
        }
        // Whitespace does not count toward the length: "A" is rejected, and " Al " is accepted and
        // stored as "Al".
        if (displayName.trim().length < 2) {
            onComplete("PARTICIPANT NAME IS REQUIRED")
            return
        }
        // Merging with active=true turns a participant back on when registered again. Name and
        // type are overwritten, and any other fields are kept.
        database.collection(LEAGUES)
            .document(leagueId)
            .collection(PARTICIPANTS)
            .document(CloudLeagueContract.safeDocumentId(cleanParticipantId))
            .set(
                mapOf(
                    "participantId" to cleanParticipantId,
                    "displayName" to displayName.trim(),
                    "participantType" to participantType.name,
                    "active" to true,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            )
            .addOnCompleteListener { task ->
                onComplete(task.exception?.let(::friendlyMessage))
            }
    }

    /**
     * Requires the league document to exist and be readable. The match's discipline always comes
     * from the league, not from the input.
     */
    fun upsertMatch(
        leagueId: String,
        input: CloudLeagueMatchInput,
        onComplete: (error: String?) -> Unit,
    ) {
        CloudLeagueContract.validateMatch(input)?.let {
            onComplete(it)
            return
        }
        if (auth.currentUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }

        val leagueReference = database.collection(LEAGUES).document(leagueId)
        leagueReference.get().addOnCompleteListener { leagueTask ->
            if (!leagueTask.isSuccessful || !leagueTask.result.exists()) {
                onComplete(leagueTask.exception?.let(::friendlyMessage) ?: "LEAGUE NOT FOUND")
                return@addOnCompleteListener
            }
            // The result is null when the league has no name or its stored discipline is not
            // canonical, and then no match is written.
            val league = summaryFrom(leagueTask.result)
            if (league == null) {
                onComplete("LEAGUE DATA IS INVALID")
                return@addOnCompleteListener
            }
            leagueReference
                .collection(MATCHES)
                .document(CloudLeagueContract.safeDocumentId(input.matchId))
                .set(
                    buildMap<String, Any?> {
                        // Ids and names are trimmed, and player and team ids are also uppercased,
                        // in the same way as the assignment built below.
                        put("matchId", input.matchId.trim())
                        put("seasonId", input.seasonId.trim())
                        put("divisionId", input.divisionId.trim())
                        put("playerOneId", input.playerOneId.trim().uppercase(Locale.ROOT))
                        put("playerTwoId", input.playerTwoId.trim().uppercase(Locale.ROOT))
                        put("playerOneName", input.playerOneName.trim())
                        put("playerTwoName", input.playerTwoName.trim())
                        input.teamOneId?.let { put("teamOneId", it.trim().uppercase(Locale.ROOT)) }
                        input.teamTwoId?.let { put("teamTwoId", it.trim().uppercase(Locale.ROOT)) }
                        put("venue", input.venue.trim())
                        put("tableName", input.tableName.trim())
                        // Because of the merge, leaving out a null schedule keeps any time stored
                        // earlier instead of clearing it.
                        input.scheduledAtMillis?.let { put("scheduledAtMillis", it) }
                        put("raceTo", input.raceTo)
                        put("status", input.status.name)
                        put("disciplineCode", league.disciplineCode)
                        put("updatedAt", FieldValue.serverTimestamp())

                        // The venue and table ids are stored only as a pair, and only when neither
                        // is blank or whitespace. Otherwise the values stored earlier remain.
                        if (input.venueId.isNotBlank() && input.tableId.isNotBlank()) {
                            put("venueId", input.venueId.trim())
                            put("tableId", input.tableId.trim())
                        }
                    },
                    SetOptions.merge(),
                )
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // A failed task without an exception still reports an error, so the caller
                        // never gets a null error for a failed save.
                        onComplete(task.exception?.let(::friendlyMessage) ?: "MATCH SAVE FAILED")
                        return@addOnCompleteListener
                    }

                    // Runs only after the match write succeeds. The assignment id comes from the
                    // league id and the match id. The caller's onComplete is passed on, so on this
                    // path it fires from the assignment repository. Unlike the match document, the
                    // assignment always gets venueId and tableId, even when they are empty.
                    myMatchRepository.upsertLeagueAssignment(
                        CloudMatchAssignmentInput(
                            CloudLeagueContract.assignmentId(leagueId, input.matchId),
                            CloudMatchAssignmentSource.LEAGUE,
                            leagueId,
                            input.matchId.trim(),
                            input.playerOneId.trim().uppercase(Locale.ROOT),
                            input.playerTwoId.trim().uppercase(Locale.ROOT),
                            input.playerOneName.trim(),
                            input.playerTwoName.trim(),
                            CloudLeagueContract.canonicalDisciplineName(league.disciplineCode),
                            input.raceTo,
                            input.tableName.trim(),
                            input.venue.trim(),
                            input.divisionId.trim(),
                            input.scheduledAtMillis,
                            CloudLeagueContract.assignmentStatus(input.status),
                            input.venueId.trim(),
                            input.tableId.trim(),
                        ),
                        onComplete,
                    )
                }
        }
    }

    /**
     * Only a missing name or a missing or non-canonical discipline makes this return null. Any
     * other missing field falls back to empty strings, TEAM, OPEN, a race-to of 7, DRAFT, or an
     * empty director list.
     */
    private fun summaryFrom(document: DocumentSnapshot): CloudLeagueSummary? {
        val identifier = document.getString("leagueId") ?: document.id
        val name = document.getString("name") ?: return null
        // A missing discipline becomes "", which then goes through the same canonical check as any
        // other stored value.
        val disciplineCode = CloudLeagueContract.canonicalDisciplineCode(document.getString("disciplineCode") ?: "") ?: return null
        return CloudLeagueSummary(
            leagueId = identifier,
            name = name,
            countryCode = document.getString("countryCode") ?: "",
            regionCode = document.getString("regionCode") ?: "",
            city = document.getString("city") ?: "",
            timeZoneId = document.getString("timeZoneId") ?: "",
            disciplineCode = disciplineCode,
            participantType = enumValue(
                document.getString("participantType"),
                CloudLeagueParticipantType.TEAM,
            ),
            competitionDivision = enumValue(
                document.getString("competitionDivision"),
                WorldCompetitionDivision.OPEN,
            ),
            juniorPolicyId = document.getString("juniorPolicyId"),
            defaultRaceTo = document.getLong("defaultRaceTo")?.toInt() ?: 7,
            status = enumValue(
                document.getString("status"),
                CloudLeagueStatus.DRAFT,
            ),
            ownerUid = document.getString("ownerUid") ?: "",
            directorUids = (document.get("directorUids") as? List<*>)
                ?.filterIsInstance<String>()
                .orEmpty(),
        )
    }

    /**
     * The match is exact and case-sensitive: "TEAM" matches, while "team", an unknown name or null
     * returns the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(
        rawValue: String?,
        fallback: T,
    ): T {
        return enumValues<T>().firstOrNull { it.name == rawValue } ?: fallback
    }

    /**
     * A null or blank exception message becomes the default text. Any other message is uppercased
     * and cut to its first 180 characters, so a 250-character message comes back as 180
     * characters.
     */
    private fun friendlyMessage(error: Throwable): String {
        return (error.message ?: "CLOUD LEAGUE REQUEST FAILED")
            .takeIf { it.isNotBlank() }
            ?.uppercase(Locale.ROOT)
            ?.take(180)
            ?: "CLOUD LEAGUE REQUEST FAILED"
    }

    /**
     * Only LEAGUES is a top-level collection. The others are subcollections under
     * leagues/{leagueId}.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val SEASONS = "seasons"
        const val DIVISIONS = "divisions"
        const val VENUES = "venues"
        const val PARTICIPANTS = "participants"
        const val MATCHES = "matches"
    }
}
