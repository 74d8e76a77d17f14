/*
 * Checks league, season, division, venue, match and result inputs, and folds finished results into
 * a ranked standings table. Each validate method returns the message for the first failed check,
 * or null when the input passes. applyResult requires a result that validateResult accepts,
 * updates both participants' rows and re-sorts the table through rankStandings. Player, team and
 * participant IDs are trimmed and uppercased with Locale.ROOT before matching or comparing, so
 * differences in case and spacing do not count.
 */
package com.talnetor

import java.time.DateTimeException
import java.time.ZoneId
import java.util.Locale

object CloudLeagueContract {
    const val MAX_RACE_TO = 100
    const val MAX_DIVISION_PARTICIPANTS = 512
    const val MAX_VENUE_TABLES = 256
    /**
     * A win adds these standing points and a loss adds LOSS_STANDING_POINTS, which is zero, so a
     * loss leaves standing points unchanged.
     */
    const val WIN_STANDING_POINTS = 3
    const val LOSS_STANDING_POINTS = 0

    /**
     * Caps the raw, untrimmed length of the venueId and tableId that validateMatch checks.
     */
    private const val MAX_STABLE_ID_LENGTH = 120
    /**
     * Both ID patterns are anchored and only uppercase, so callers must uppercase a value before
     * matching it.
     */
    private val playerIdPattern = Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$")
    private val teamIdPattern = Regex("^BHT-[A-Z]{2}-[A-Z0-9]{8}$")
    private val juniorPolicyIdPattern = Regex("^[A-Z0-9_-]{3,64}$")

    fun normalizeCountry(value: String): String =
        WorldCountryCatalog.normalizedCountryCode(value)

    /**
     * Keeps only letters, digits and hyphens, then cuts the result to 12 characters, e.g. " us-ca
     * " becomes "US-CA" and "new york" becomes "NEWYORK".
     */
    fun normalizeRegion(value: String): String =
        value.trim()
            .uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9-]"), "")
            .take(12)

    fun canonicalDisciplineCode(value: String): String? =
        CueSportsCatalog.find(value)?.code

    fun canonicalDisciplineName(value: String): String =
        CueSportsCatalog.find(value)?.displayName ?: value.trim()

    fun safeDocumentId(value: String): String = CloudTournamentContract.safeDocumentId(value)

    /**
     * The when branches run in order, so only the first failure is reported, e.g. a one-letter
     * name hides a bad country code.
     */
    fun validateLeague(input: CloudLeagueInput): String? {
        val country = normalizeCountry(input.countryCode)
        val discipline = canonicalDisciplineCode(input.disciplineCode)
        // A missing policy ID stays null, but a blank one becomes "", which is not null and so
        // makes an OPEN league fail.
        val juniorPolicyId = input.juniorPolicyId?.trim()?.uppercase(Locale.ROOT)
        return when {
            input.name.trim().length < 3 -> "LEAGUE NAME IS REQUIRED"
            country.length != 2 -> "LEAGUE REQUIRES A 2-LETTER COUNTRY CODE"
            input.city.trim().length < 2 -> "LEAGUE CITY IS REQUIRED"
            !validTimeZone(input.timeZoneId) -> "LEAGUE TIME ZONE IS INVALID"
            discipline == null -> "CHOOSE A VALID CUE-SPORT GAME"
            input.defaultRaceTo !in 1..MAX_RACE_TO -> "RACE MUST BE BETWEEN 1 AND 100"
            // A JUNIOR league needs a policy ID of 3 to 64 characters drawn from A-Z, 0-9,
            // underscore and hyphen, checked after uppercasing.
            input.competitionDivision == WorldCompetitionDivision.JUNIOR &&
                    (juniorPolicyId.isNullOrBlank() || !juniorPolicyIdPattern.matches(juniorPolicyId)) ->
                "JUNIOR LEAGUE REQUIRES A VALID JUNIOR POLICY ID"
            input.competitionDivision == WorldCompetitionDivision.OPEN &&
                    juniorPolicyId != null -> "OPEN LEAGUE CANNOT USE A JUNIOR POLICY ID"
            else -> null
        }
    }

    fun validateSeason(input: CloudLeagueSeasonInput): String? = when {
        input.seasonName.trim().length < 2 -> "SEASON NAME IS REQUIRED"
        input.startsAtMillis < 0L || input.endsAtMillis < 0L -> "SEASON DATES CANNOT BE NEGATIVE"
        // Zero-length seasons are rejected, while a registration close equal to the season start
        // is still allowed.
        input.endsAtMillis <= input.startsAtMillis -> "SEASON END MUST BE AFTER SEASON START"
        input.registrationClosesAtMillis != null &&
                input.registrationClosesAtMillis > input.startsAtMillis ->
            "REGISTRATION MUST CLOSE BY SEASON START"
        else -> null
    }

    fun validateDivision(input: CloudLeagueDivisionInput): String? = when {
        input.divisionName.trim().length < 2 -> "DIVISION NAME IS REQUIRED"
        input.city.trim().length < 2 -> "DIVISION CITY IS REQUIRED"
        input.maxParticipants !in 2..MAX_DIVISION_PARTICIPANTS -> "DIVISION SIZE MUST BE BETWEEN 2 AND 512"
        else -> null
    }

    fun validateVenue(input: CloudLeagueVenueInput): String? = when {
        input.venueId.trim().isBlank() -> "VENUE ID IS REQUIRED"
        input.displayName.trim().length < 2 -> "VENUE NAME IS REQUIRED"
        normalizeCountry(input.countryCode).length != 2 -> "VENUE REQUIRES A 2-LETTER COUNTRY CODE"
        input.city.trim().length < 2 -> "VENUE CITY IS REQUIRED"
        input.tableCount !in 1..MAX_VENUE_TABLES -> "VENUE TABLE COUNT MUST BE BETWEEN 1 AND 256"
        else -> null
    }

    fun validateMatch(input: CloudLeagueMatchInput): String? {
        val playerOne = input.playerOneId.trim().uppercase(Locale.ROOT)
        val playerTwo = input.playerTwoId.trim().uppercase(Locale.ROOT)
        return when {
            input.matchId.trim().isBlank() -> "MATCH ID IS REQUIRED"
            input.seasonId.trim().isBlank() -> "SEASON ID IS REQUIRED"
            input.divisionId.trim().isBlank() -> "DIVISION ID IS REQUIRED"
            // The format check comes before the self-play check, so the self-play check only ever
            // compares two well-formed IDs.
            !playerIdPattern.matches(playerOne) || !playerIdPattern.matches(playerTwo) ->
                "TWO PERMANENT BHL PLAYER IDS ARE REQUIRED"
            input.playerOneId.trim().equals(input.playerTwoId.trim(), ignoreCase = true) ->
                "A PLAYER CANNOT PLAY THEMSELVES"
            input.playerOneName.trim().length < 2 || input.playerTwoName.trim().length < 2 ->
                "BOTH PLAYER NAMES ARE REQUIRED"
            // Team IDs are optional, but each one given must match the team pattern, and the
            // paired check below rejects a match that has only one.
            input.teamOneId != null &&
                    !teamIdPattern.matches(input.teamOneId.trim().uppercase(Locale.ROOT)) ->
                "TEAM ONE ID IS INVALID"
            input.teamTwoId != null &&
                    !teamIdPattern.matches(input.teamTwoId.trim().uppercase(Locale.ROOT)) ->
                "TEAM TWO ID IS INVALID"
            (input.teamOneId == null) != (input.teamTwoId == null) ->
                "TEAM LEAGUE MATCH REQUIRES TWO TEAM IDS"
            input.teamOneId != null && input.teamOneId.equals(input.teamTwoId, ignoreCase = true) ->
                "A TEAM CANNOT PLAY ITSELF"
            input.venue.trim().length < 2 -> "MATCH VENUE IS REQUIRED"
            input.tableName.trim().isBlank() -> "MATCH TABLE IS REQUIRED"
            // Venue and table IDs must both be blank or both be set, and their lengths are
            // measured without trimming.
            input.venueId.isBlank() != input.tableId.isBlank() ->
                "STABLE VENUE AND TABLE IDS MUST BE PROVIDED TOGETHER"
            input.venueId.length > MAX_STABLE_ID_LENGTH ||
                    input.tableId.length > MAX_STABLE_ID_LENGTH ->
                "STABLE VENUE OR TABLE ID IS TOO LONG"
            input.raceTo !in 1..MAX_RACE_TO -> "RACE MUST BE BETWEEN 1 AND 100"
            input.scheduledAtMillis != null && input.scheduledAtMillis < 0L ->
                "MATCH TIME CANNOT BE NEGATIVE"
            else -> null
        }
    }

    /**
     * With raceTo 7, a score of 7-4 passes, 7-7 fails as a tie, 6-4 fails because nobody reached
     * the race, and 8-4 fails the range check.
     */
    fun validateResult(input: CloudLeagueResultInput): String? {
        val participantOne = input.participantOneId.trim().uppercase(Locale.ROOT)
        val participantTwo = input.participantTwoId.trim().uppercase(Locale.ROOT)
        return when {
            input.matchId.trim().isBlank() -> "MATCH ID IS REQUIRED"
            !validParticipantId(participantOne) || !validParticipantId(participantTwo) ->
                "RESULT REQUIRES PERMANENT BILLIARDHUTCH PARTICIPANT IDS"
            participantOne == participantTwo -> "A PARTICIPANT CANNOT PLAY ITSELF"
            input.participantOneName.trim().length < 2 ||
                    input.participantTwoName.trim().length < 2 -> "BOTH PARTICIPANT NAMES ARE REQUIRED"
            input.raceTo !in 1..MAX_RACE_TO -> "RACE MUST BE BETWEEN 1 AND 100"
            input.scoreOne !in 0..input.raceTo || input.scoreTwo !in 0..input.raceTo ->
                "SCORES MUST BE BETWEEN 0 AND THE RACE"
            input.scoreOne == input.scoreTwo -> "A LEAGUE RESULT CANNOT BE A TIE"
            maxOf(input.scoreOne, input.scoreTwo) != input.raceTo -> "ONE PARTICIPANT MUST REACH THE RACE"
            else -> null
        }
    }

    /**
     * Returns a new sorted list and leaves the input list untouched; rows for participants not in
     * the result are carried over unchanged.
     */
    fun applyResult(
        rows: List<CloudLeagueStandingRow>,
        result: CloudLeagueResultInput
    ): List<CloudLeagueStandingRow> {
        // An invalid result throws IllegalArgumentException rather than returning an error string.
        require(validateResult(result) == null) { "INVALID LEAGUE RESULT" }
        val participantOne = result.participantOneId.trim().uppercase(Locale.ROOT)
        val participantTwo = result.participantTwoId.trim().uppercase(Locale.ROOT)
        val participantOneWon = result.scoreOne > result.scoreTwo
        // Rows are keyed by their normalized ID, so if two rows share a key, the one later in the
        // list wins.
        val current = rows.associateBy { it.participantId.trim().uppercase(Locale.ROOT) }
            .toMutableMap()

        fun update(
            participantId: String,
            displayName: String,
            pointsFor: Int,
            pointsAgainst: Int,
            won: Boolean
        ): CloudLeagueStandingRow {
            // A participant without a row starts from an all-zero row under the normalized ID.
            val previous = current[participantId]
                ?: CloudLeagueStandingRow(participantId, displayName.trim(), 0, 0, 0, 0, 0, 0)
            // The display name is refreshed from the latest result, so a renamed participant takes
            // the new name.
            return previous.copy(
                displayName = displayName.trim(),
                played = previous.played + 1,
                wins = previous.wins + if (won) 1 else 0,
                losses = previous.losses + if (!won) 1 else 0,
                pointsFor = previous.pointsFor + pointsFor,
                pointsAgainst = previous.pointsAgainst + pointsAgainst,
                standingPoints = previous.standingPoints +
                        if (won) WIN_STANDING_POINTS else LOSS_STANDING_POINTS
            )
        }

        // For scores of 7-4, participant one gains played 1, wins 1, pointsFor 7, pointsAgainst 4
        // and 3 standing points; the second update gives participant two a loss with 4 for, 7
        // against and 0 standing points.
        current[participantOne] = update(
            participantOne,
            result.participantOneName,
            result.scoreOne,
            result.scoreTwo,
            participantOneWon
        )
        current[participantTwo] = update(
            participantTwo,
            result.participantTwoName,
            result.scoreTwo,
            result.scoreOne,
            !participantOneWon
        )
        return rankStandings(current.values.toList())
    }

    /**
     * Trims both IDs before safeDocumentId, so IDs that differ only by outer spaces map to the
     * same assignment.
     */
    fun assignmentId(leagueId: String, matchId: String): String =
        safeDocumentId("LEAGUE-${leagueId.trim()}-${matchId.trim()}")

    /**
     * SCHEDULED maps to WAITING, and every other status maps to the assignment status of the same
     * name.
     */
    fun assignmentStatus(status: CloudLeagueMatchStatus): CloudMatchAssignmentStatus = when (status) {
        CloudLeagueMatchStatus.SCHEDULED -> CloudMatchAssignmentStatus.WAITING
        CloudLeagueMatchStatus.READY -> CloudMatchAssignmentStatus.READY
        CloudLeagueMatchStatus.LIVE -> CloudMatchAssignmentStatus.LIVE
        CloudLeagueMatchStatus.PAUSED -> CloudMatchAssignmentStatus.PAUSED
        CloudLeagueMatchStatus.COMPLETE -> CloudMatchAssignmentStatus.COMPLETE
        CloudLeagueMatchStatus.CANCELLED -> CloudMatchAssignmentStatus.CANCELLED
    }

    /**
     * Sorts by standing points, then wins, then point differential, all descending, and finally by
     * display name ignoring case, e.g. two rows tied on points, wins and differential are listed
     * alphabetically.
     */
    fun rankStandings(rows: List<CloudLeagueStandingRow>): List<CloudLeagueStandingRow> =
        rows.sortedWith(
            compareByDescending<CloudLeagueStandingRow> { it.standingPoints }
                .thenByDescending { it.wins }
                .thenByDescending { it.pointDifferential }
                .thenBy { it.displayName.lowercase(Locale.ROOT) }
        )

    /**
     * Result participants may be players or teams, so either ID format is accepted.
     */
    private fun validParticipantId(value: String): Boolean =
        playerIdPattern.matches(value) || teamIdPattern.matches(value)

    /**
     * ZoneId.of accepts region IDs and offsets; an unknown or malformed zone, including an empty
     * string, throws DateTimeException, which is reported as invalid.
     */
    private fun validTimeZone(value: String): Boolean =
        try {
            ZoneId.of(value.trim())
            true
        } catch (e: DateTimeException) {
            false
        }
}
