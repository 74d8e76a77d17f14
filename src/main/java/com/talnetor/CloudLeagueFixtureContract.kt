/*
 * Builds and checks league fixtures: stable fixture document IDs, validation of a single fixture
 * input, and a client-side double round-robin plan for up to 32 participants. Participant IDs are
 * trimmed and upper-cased the same way in every path, so IDs compare equal whatever their input
 * casing. generateDoubleRoundRobin yields the weeks, and validatePlan can then scan those weeks
 * for clashes.
 */
package com.talnetor

import java.util.Locale

object CloudLeagueFixtureContract {
    /**
     * Upper bound enforced by generateDoubleRoundRobin and used by requiresServerPlanner; a
     * division of exactly 32 still plans on the client.
     */
    const val MAX_CLIENT_ROUND_ROBIN_PARTICIPANTS = 32

    /**
     * Both patterns are anchored and run against the already upper-cased ID, so lower-case input
     * that otherwise fits still matches; player IDs end in 12 characters, team IDs in 8.
     */
    private val playerIdPattern = Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$")
    private val teamIdPattern = Regex("^BHT-[A-Z]{2}-[A-Z0-9]{8}$")

    /**
     * Joins the trimmed parts with "--" before the call, e.g. season "S1", division "D2", week 3,
     * home "bht-ab-12345678" gives "S1--D2--W3--BHT-AB-12345678--…"; only the participant IDs are
     * upper-cased.
     */
    fun safeFixtureId(
        seasonId: String,
        divisionId: String,
        weekNumber: Int,
        homeParticipantId: String,
        awayParticipantId: String,
    ): String = CloudLeagueContract.safeDocumentId(
        listOf(
            seasonId.trim(),
            divisionId.trim(),
            "W$weekNumber",
            homeParticipantId.trim().uppercase(Locale.ROOT),
            awayParticipantId.trim().uppercase(Locale.ROOT),
        ).joinToString("--"),
    )

    /**
     * Returns the first failing rule's message in the order listed, or null when every check
     * passes, so one input reports only one problem at a time.
     */
    fun validate(
        input: CloudLeagueFixtureInput,
        participantType: CloudLeagueParticipantType,
    ): String? {
        val home = input.homeParticipantId.trim().uppercase(Locale.ROOT)
        val away = input.awayParticipantId.trim().uppercase(Locale.ROOT)
        val tables = input.tableNames.map { it.trim() }
        val tableIds = input.tableIds.map { it.trim() }
        return when {
            input.fixtureId.trim().isBlank() -> "FIXTURE ID IS REQUIRED"
            input.seasonId.trim().isBlank() -> "SEASON ID IS REQUIRED"
            input.divisionId.trim().isBlank() -> "DIVISION ID IS REQUIRED"
            input.weekNumber !in 1..999 -> "WEEK NUMBER MUST BE BETWEEN 1 AND 999"
            !validParticipantId(home, participantType) || !validParticipantId(away, participantType) ->
                "FIXTURE PARTICIPANTS DO NOT MATCH THE LEAGUE TYPE"
            // Compared after normalising, so "bht-ab-12345678" against "BHT-AB-12345678" is
            // rejected.
            home == away -> "A PARTICIPANT CANNOT PLAY ITSELF"
            input.homeParticipantName.trim().length < 2 || input.awayParticipantName.trim().length < 2 ->
                "BOTH PARTICIPANT NAMES ARE REQUIRED"
            // A null time passes here; only non-draft fixtures require one below.
            input.scheduledAtMillis?.let { it < 0L } == true -> "FIXTURE TIME CANNOT BE NEGATIVE"
            // Venue ID and name must be both blank or both set.
            input.venueId.isNullOrBlank() != input.venueName.isNullOrBlank() ->
                "VENUE ID AND VENUE NAME MUST BE SET TOGETHER"
            input.status != CloudLeagueFixtureStatus.DRAFT && input.scheduledAtMillis == null ->
                "SCHEDULED FIXTURE REQUIRES A DATE AND TIME"
            input.status != CloudLeagueFixtureStatus.DRAFT && input.venueId.isNullOrBlank() ->
                "SCHEDULED FIXTURE REQUIRES A VENUE"
            tables.size > 32 -> "FIXTURE CANNOT RESERVE MORE THAN 32 TABLES"
            tables.any { it.isBlank() } -> "TABLE NAMES CANNOT BE BLANK"
            // Table name uniqueness ignores case, while the smart table ID check below is
            // case-sensitive.
            tables.map { it.uppercase(Locale.ROOT) }.distinct().size != tables.size ->
                "FIXTURE TABLE NAMES MUST BE UNIQUE"
            // Table IDs are optional, but if any are given there must be one per reserved table.
            tableIds.isNotEmpty() && tableIds.size != tables.size ->
                "SMART TABLE IDS MUST MATCH THE RESERVED TABLES"
            tableIds.any { it.isBlank() } ->
                "SMART TABLE IDS CANNOT BE BLANK"
            tableIds.distinct().size != tableIds.size ->
                "SMART TABLE IDS MUST BE UNIQUE"
            tableIds.any { it.length > 120 } -> "SMART TABLE ID IS TOO LONG"
            else -> null
        }
    }

    /**
     * Divisions of more than 32 participants cannot be planned on the client
     * and must be handed to the server planner.
     */
    fun requiresServerPlanner(participantCount: Int): Boolean =
        participantCount > MAX_CLIENT_ROUND_ROBIN_PARTICIPANTS

    /**
     * Uses the circle method: slot 0 stays fixed and the rest rotate once per round. Throws
     * IllegalArgumentException for fewer than 2 or more than 32 participants, duplicate normalised
     * IDs or short names.
     */
    fun generateDoubleRoundRobin(
        participants: List<CloudLeagueFixtureParticipant>,
    ): List<CloudLeagueFixtureWeek> {
        require(participants.size >= 2) {
            "A FIXTURE PLAN REQUIRES AT LEAST TWO PARTICIPANTS"
        }
        require(participants.size <= MAX_CLIENT_ROUND_ROBIN_PARTICIPANTS) {
            "DIVISIONS OVER $MAX_CLIENT_ROUND_ROBIN_PARTICIPANTS PARTICIPANTS REQUIRE THE SERVER SCHEDULER"
        }
        require(participants.map { it.participantId.trim().uppercase(Locale.ROOT) }.distinct().size == participants.size) {
            "EVERY FIXTURE PARTICIPANT MUST HAVE A UNIQUE ID"
        }
        require(participants.all { it.displayName.trim().length >= 2 }) {
            "EVERY FIXTURE PARTICIPANT REQUIRES A NAME"
        }

        val sorted = participants
            .map { it.copy(participantId = it.participantId.trim().uppercase(Locale.ROOT), displayName = it.displayName.trim()) }
            .toMutableList<CloudLeagueFixtureParticipant?>()

        // The bye is represented by null so circle-method pairings remain exact.
        if (sorted.size % 2 != 0) sorted.add(null)
        // With 3 participants the list is padded to 4, giving 3 rounds per leg and 6 weeks in
        // total.
        val roundsPerLeg = sorted.size - 1

        val firstLegWeeks = buildList {
            repeat(roundsPerLeg) { roundIndex ->
                val fixtures = mutableListOf<CloudLeagueFixturePlanRow>()
                var bye: CloudLeagueFixtureParticipant? = null
                for (index in 0 until sorted.size / 2) {
                    val a = sorted[index]
                    // Pairs the slot at index with its mirror from the end, so each round covers
                    // every slot exactly once.
                    val b = sorted[sorted.lastIndex - index]
                    // Pairing with the null slot means that participant sits out the week; at most
                    // one such pair exists per round.
                    if (a == null || b == null) {
                        bye = a ?: b
                    } else {
                        // Alternates home side by round and pair position. With [A, B, C, null] in
                        // round 0, A gets the bye and C hosts B (0+1 is odd).
                        val aIsHome = (roundIndex + index) % 2 == 0
                        val home = if (aIsHome) a else b
                        val away = if (aIsHome) b else a
                        fixtures += CloudLeagueFixturePlanRow(
                            weekNumber = roundIndex + 1,
                            homeParticipantId = home.participantId,
                            homeParticipantName = home.displayName,
                            awayParticipantId = away.participantId,
                            awayParticipantName = away.displayName,
                        )
                    }
                }
                add(CloudLeagueFixtureWeek(roundIndex + 1, fixtures, bye?.participantId, bye?.displayName))

                // Keep the first participant fixed and rotate the remaining list one place.
                val moved = sorted.removeAt(sorted.lastIndex)
                sorted.add(1, moved)
            }
        }

        // Return legs swap the home and away sides of the first leg.
        val participantById = participants.associateBy { it.participantId.trim().uppercase(Locale.ROOT) }
        // Each return week reuses the same pairings and bye with sides swapped, numbered after the
        // first leg so week 1 is mirrored in week 4 for 3 rounds.
        val secondLegWeeks = firstLegWeeks.map { week ->
            CloudLeagueFixtureWeek(
                weekNumber = week.weekNumber + roundsPerLeg,
                fixtures = week.fixtures.map { fixture ->
                    val home = participantById.getValue(fixture.awayParticipantId)
                    val away = participantById.getValue(fixture.homeParticipantId)
                    CloudLeagueFixturePlanRow(
                        weekNumber = week.weekNumber + roundsPerLeg,
                        homeParticipantId = home.participantId.trim().uppercase(Locale.ROOT),
                        homeParticipantName = home.displayName.trim(),
                        awayParticipantId = away.participantId.trim().uppercase(Locale.ROOT),
                        awayParticipantName = away.displayName.trim(),
                    )
                },
                byeParticipantId = week.byeParticipantId,
                byeParticipantName = week.byeParticipantName,
            )
        }
        return firstLegWeeks + secondLegWeeks
    }

    /**
     * Collects every problem rather than stopping at the first; an empty list means no clashes
     * were found. Only clashes within a single week are checked.
     */
    fun validatePlan(weeks: List<CloudLeagueFixtureWeek>): List<String> {
        val problems = mutableListOf<String>()
        weeks.forEach { week ->
            val playing = week.fixtures.flatMap { listOf(it.homeParticipantId, it.awayParticipantId) }
            // A self-pairing counts its ID twice, so it produces both this message and the one
            // below.
            val duplicatePlayers = playing.groupingBy { it }.eachCount().filterValues { it > 1 }
            duplicatePlayers.forEach { (participantId, _) ->
                problems += "WEEK ${week.weekNumber}: $participantId IS SCHEDULED MORE THAN ONCE"
            }
            week.fixtures
                .filter { it.homeParticipantId == it.awayParticipantId }
                .forEach { problems += "WEEK ${week.weekNumber}: ${it.homeParticipantId} CANNOT PLAY ITSELF" }
        }
        return problems
    }

    /**
     * The when is exhaustive over both participant types, so a new type must add its own pattern.
     */
    private fun validParticipantId(value: String, type: CloudLeagueParticipantType): Boolean =
        when (type) {
            CloudLeagueParticipantType.PLAYER -> playerIdPattern.matches(value)
            CloudLeagueParticipantType.TEAM -> teamIdPattern.matches(value)
        }
}
