/*
 * Builds fixed tournament status snapshots, checks them against capacity limits, and applies table
 * and forfeit-timing rules to match lists. operationsSnapshot assembles a hard-coded baseline and
 * appends the alerts from validate, while peakLoadSnapshot rewrites that baseline by event
 * position and validates the result again. validate reads only the snapshot's counts and its
 * capacity, builds a fresh alert list, and calls bracketShardSizes for each event.
 * findTableConflicts and evacuateTable take lists of MegaTableMatch values and return new
 * collections instead of changing their input. isForfeitReviewDue is a zero test over
 * minutesUntilForfeitReview, so both share one grace default.
 */
package com.talnetor

object MegaTournamentEngine {

    /**
     * Default upper bound for one bracket shard; bracketShardSizes uses it when no size is given,
     * which is how validate calls it.
     */
    const val DEFAULT_BRACKET_SHARD_SIZE = 256
    /**
     * Grace period in minutes that both forfeit helpers use when the caller passes none.
     */
    const val DEFAULT_FORFEIT_GRACE_MINUTES = 15

    /**
     * Splits entryCount into full shards of maxShardSize followed by one smaller remainder shard,
     * so the sizes always sum to entryCount. For 741 entries and the default 256: 741 / 256 gives
     * 2 full shards and 741 % 256 gives 229, so the result is [256, 256, 229]; 1024 entries give
     * four shards of 256 and no remainder.
     */
    fun bracketShardSizes(
        entryCount: Int,
        maxShardSize: Int = DEFAULT_BRACKET_SHARD_SIZE
    ): List<Int> {
        require(entryCount >= 0) { "Entry count cannot be negative." }
        require(maxShardSize > 0) { "Bracket shard size must be positive." }

        // Zero entries yield no shards rather than a single empty one.
        if (entryCount == 0) return emptyList()

        val fullShards = entryCount / maxShardSize
        val remainder = entryCount % maxShardSize

        return buildList {
            repeat(fullShards) { add(maxShardSize) }
            // The remainder shard is appended only when non-zero, so the list never holds a 0.
            if (remainder > 0) add(remainder)
        }
    }

    /**
     * Builds the fixed baseline with positional arguments, so the order of values must match the
     * MegaTournamentSnapshot constructor. The five events are listed in an order that
     * peakLoadSnapshot relies on by index.
     */
    fun operationsSnapshot(): MegaTournamentSnapshot {
        val baseline = MegaTournamentSnapshot(
            "BilliardHutch Million Dollar Classic",
            "National Event Center • Digital Twin",
            "DAY 4 OF 10",
            1_536,
            1_482,
            96,
            24,
            48_720,
            true,
            MegaTournamentCapacity(),
            listOf(
                MegaTournamentEvent(
                    "REAL8",
                    "Real 8-Ball Main Event",
                    "BilliardHutch Real 8-Ball",
                    "Double elimination • Race to 7",
                    1_024,
                    1_006,
                    62,
                    34,
                    118,
                    486,
                    36,
                    MegaEventStatus.RUNNING,
                    "Wave 18 • 6:10 PM"
                ),
                MegaTournamentEvent(
                    "BANKS",
                    "Bank Pool Championship",
                    "9-Ball Banks",
                    "Buy-back elimination • Race to 3",
                    768,
                    741,
                    18,
                    20,
                    64,
                    392,
                    22,
                    MegaEventStatus.RUNNING,
                    "Wave 22 • 6:20 PM"
                ),
                MegaTournamentEvent(
                    "ONEP",
                    "One-Pocket Championship",
                    "One Pocket",
                    "Buy-back elimination • 3-hour cap",
                    640,
                    611,
                    29,
                    18,
                    53,
                    205,
                    20,
                    MegaEventStatus.RUNNING,
                    "Wave 14 • 6:30 PM"
                ),
                MegaTournamentEvent(
                    "9BALL",
                    "9-Ball Championship",
                    "9-Ball",
                    "Buy-back elimination • Race to 9",
                    1_280,
                    0,
                    104,
                    0,
                    0,
                    0,
                    0,
                    MegaEventStatus.CHECK_IN,
                    "Player meeting • 8:00 PM"
                ),
                MegaTournamentEvent(
                    "BIGTABLE",
                    "Big Table Invitational",
                    "10-Ball",
                    "16-player single elimination • Race to 10",
                    16,
                    16,
                    0,
                    1,
                    2,
                    8,
                    1,
                    MegaEventStatus.RUNNING,
                    "Quarterfinal 4 • Feature Arena"
                )
            ),
            listOf(
                MegaTournamentAlert(
                    id = "CALL-1842",
                    severity = MegaAlertSeverity.WARNING,
                    title = "3 match calls nearing forfeit review",
                    detail = "Director verification required before any 15-minute forfeit is recorded."
                ),
                MegaTournamentAlert(
                    id = "TABLE-42",
                    severity = MegaAlertSeverity.INFO,
                    title = "Table 42 maintenance hold",
                    detail = "Two queued matches were automatically returned to the assignment pool."
                ),
                MegaTournamentAlert(
                    id = "STREAM-GATE",
                    severity = MegaAlertSeverity.INFO,
                    title = "Stream authorization lock active",
                    detail = "Only director-approved feature tables may start a BilliardHutch Live broadcast."
                )
            )
        )

        // Keeps the baseline's own alerts and appends validate's findings after them; validate
        // reads counts and capacity, not alerts, so validating the baseline before the copy gives
        // the same findings.
        return baseline.copy(
            operationalAlerts = baseline.operationalAlerts + validate(baseline)
        )
    }

    /**
     * Starts from operationsSnapshot and raises the figures up to the default capacity limits.
     */
    fun peakLoadSnapshot(): MegaTournamentSnapshot {
        val base = operationsSnapshot()
        // Overrides are chosen by list position: index 0 is REAL8, 1 is BANKS, 2 is ONEP, 3 is
        // 9BALL, and any later index, here BIGTABLE, only gets two active matches on two assigned
        // tables. Reordering the baseline events would apply these numbers to the wrong events.
        val peakEvents = base.events.mapIndexed { index, event ->
            when (index) {
                0 -> event.copy(
                    registeredEntries = 1_536,
                    checkedInEntries = 1_500,
                    activeMatches = 44,
                    queuedMatches = 196,
                    assignedTables = 44
                )
                1 -> event.copy(
                    registeredEntries = 1_024,
                    checkedInEntries = 1_002,
                    activeMatches = 28,
                    queuedMatches = 110,
                    assignedTables = 28
                )
                2 -> event.copy(
                    registeredEntries = 768,
                    checkedInEntries = 750,
                    activeMatches = 26,
                    queuedMatches = 84,
                    assignedTables = 26
                )
                // The 9BALL event is also switched from CHECK_IN to RUNNING along with its new
                // counts.
                3 -> event.copy(
                    registeredEntries = 1_536,
                    checkedInEntries = 1_520,
                    activeMatches = 22,
                    queuedMatches = 256,
                    assignedTables = 22,
                    status = MegaEventStatus.RUNNING
                )
                else -> event.copy(
                    activeMatches = 2,
                    assignedTables = 2
                )
            }
        }

        // The totals sit at or under the defaults: 4,096 profiles, 128 tables and 64 stations
        // equal their limits, which validate's strict greater-than checks let pass, and 998,400
        // audit records stay under 1,000,000. Alerts are cleared because the base already carries
        // the baseline's validation output, which would not describe these figures.
        val peak = base.copy(
            dayLabel = "PEAK LOAD TEST",
            playerProfiles = 4_096,
            checkedInPlayers = 4_030,
            tablesOnline = 128,
            directorStationsOnline = 64,
            auditRecords = 998_400,
            events = peakEvents,
            operationalAlerts = emptyList()
        )

        // The peak snapshot's alerts are exactly the result of validating the changed values.
        return peak.copy(
            operationalAlerts = validate(peak)
        )
    }

    /**
     * Runs each check in a fixed order and appends one alert per failed rule, so the returned
     * order follows the checks below. Limits use strict greater-than, so a value equal to its
     * limit passes.
     */
    fun validate(snapshot: MegaTournamentSnapshot): List<MegaTournamentAlert> {
        val alerts = mutableListOf<MegaTournamentAlert>()
        val capacity = snapshot.capacity

        if (snapshot.playerProfiles > capacity.maxPlayerProfiles) {
            alerts += MegaTournamentAlert(
                id = "CAPACITY-PLAYERS",
                severity = MegaAlertSeverity.CRITICAL,
                title = "Player capacity exceeded",
                detail = "${snapshot.playerProfiles} profiles exceed the ${capacity.maxPlayerProfiles} profile safety limit."
            )
        }

        if (snapshot.checkedInPlayers > snapshot.playerProfiles) {
            alerts += MegaTournamentAlert(
                id = "CHECKIN-PLAYERS",
                severity = MegaAlertSeverity.CRITICAL,
                title = "Invalid player check-in total",
                detail = "${snapshot.checkedInPlayers} checked-in players exceed ${snapshot.playerProfiles} player profiles."
            )
        }

        if (snapshot.events.size > capacity.maxConcurrentEvents) {
            alerts += MegaTournamentAlert(
                id = "CAPACITY-EVENTS",
                severity = MegaAlertSeverity.CRITICAL,
                title = "Concurrent event capacity exceeded",
                detail = "${snapshot.events.size} events exceed the ${capacity.maxConcurrentEvents} event safety limit."
            )
        }

        if (snapshot.tablesOnline > capacity.maxTables) {
            alerts += MegaTournamentAlert(
                id = "CAPACITY-TABLES",
                severity = MegaAlertSeverity.CRITICAL,
                title = "Online table capacity exceeded",
                detail = "${snapshot.tablesOnline} tables exceed the ${capacity.maxTables} table safety limit."
            )
        }

        // Compares the snapshot's tablesInUse with the tables online, not with the capacity limit.
        if (snapshot.tablesInUse > snapshot.tablesOnline) {
            alerts += MegaTournamentAlert(
                id = "TABLE-OVERBOOK",
                severity = MegaAlertSeverity.CRITICAL,
                title = "Table assignment collision",
                detail = "${snapshot.tablesInUse} table assignments are competing for ${snapshot.tablesOnline} online tables."
            )
        }

        if (snapshot.directorStationsOnline > capacity.maxDirectorStations) {
            alerts += MegaTournamentAlert(
                id = "CAPACITY-DIRECTORS",
                severity = MegaAlertSeverity.CRITICAL,
                title = "Director station capacity exceeded",
                detail = "${snapshot.directorStationsOnline} stations exceed the ${capacity.maxDirectorStations} station safety limit."
            )
        }

        // Reaching the audit limit is only a WARNING, so it does not suppress the CAPACITY-OK
        // alert at the end.
        if (snapshot.auditRecords > capacity.maxAuditRecords) {
            alerts += MegaTournamentAlert(
                id = "CAPACITY-AUDIT",
                severity = MegaAlertSeverity.WARNING,
                title = "Audit archive rotation required",
                detail = "The live audit store reached its ${capacity.maxAuditRecords} record rotation limit."
            )
        }

        // Per-event alerts embed the event id in their own id, so each event can add its own
        // CHECKIN, MATCH and BRACKET alerts.
        snapshot.events.forEach { event ->
            if (event.checkedInEntries > event.registeredEntries) {
                alerts += MegaTournamentAlert(
                    id = "CHECKIN-${event.id}",
                    severity = MegaAlertSeverity.CRITICAL,
                    title = "Invalid check-in total",
                    detail = "${event.name} has more checked-in entries than registered entries."
                )
            }

            if (event.activeMatches > event.assignedTables) {
                alerts += MegaTournamentAlert(
                    id = "MATCH-${event.id}",
                    severity = MegaAlertSeverity.CRITICAL,
                    title = "Match without a table",
                    detail = "${event.name} has more active matches than assigned tables."
                )
            }

            // Sums the shards from bracketShardSizes at the default shard size and compares them
            // with the registered count; a negative registered count makes bracketShardSizes throw
            // instead of producing an alert.
            val shardedEntries = bracketShardSizes(event.registeredEntries).sum()
            if (shardedEntries != event.registeredEntries) {
                alerts += MegaTournamentAlert(
                    id = "BRACKET-${event.id}",
                    severity = MegaAlertSeverity.CRITICAL,
                    title = "Bracket partition error",
                    detail = "${event.name} bracket shards do not match its registered entries."
                )
            }
        }

        // The pass marker is added only when no CRITICAL alert exists; INFO and WARNING alerts may
        // still come before it.
        if (alerts.none { it.severity == MegaAlertSeverity.CRITICAL }) {
            alerts += MegaTournamentAlert(
                id = "CAPACITY-OK",
                severity = MegaAlertSeverity.INFO,
                title = "Capacity guard passed",
                detail = "Player, event, table, director, match, and check-in totals are internally consistent."
            )
        }

        return alerts
    }

    /**
     * Returns, for each table number, the ids of two or more matches that hold it at once. Matches
     * with no table, or with COMPLETE or QUEUED status, are ignored. For example, matches A and B
     * on table 7 and C on table 9, all in other statuses, give {7=[A, B]}; table 9 is dropped
     * because it has only one id.
     */
    fun findTableConflicts(matches: List<MegaTableMatch>): Map<Int, List<String>> {
        return matches
            .filter {
                it.tableNumber != null &&
                    it.status != MegaMatchAssignmentStatus.COMPLETE &&
                    it.status != MegaMatchAssignmentStatus.QUEUED
            }
            .groupBy { requireNotNull(it.tableNumber) }
            .mapValues { (_, assignments) -> assignments.map { it.id } }
            .filterValues { it.size > 1 }
    }

    /**
     * Releases every non-complete match on tableNumber, including ones already QUEUED, by clearing
     * its table and setting QUEUED. It returns a new list in the original order together with the
     * released ids and an audit message.
     */
    fun evacuateTable(
        tableNumber: Int,
        matches: List<MegaTableMatch>
    ): MegaTableEvacuationResult {
        // Zero or negative table numbers throw IllegalArgumentException before any match is
        // examined.
        require(tableNumber > 0) { "Table number must be positive." }

        val releasedMatchIds = matches
            .filter {
                it.tableNumber == tableNumber &&
                    it.status != MegaMatchAssignmentStatus.COMPLETE
            }
            .map { it.id }

        // Rows are picked by id membership, not by checking table and status again, so any match
        // sharing an id with a released one is also requeued.
        val updated = matches.map { match ->
            if (match.id in releasedMatchIds) {
                match.copy(
                    tableNumber = null,
                    status = MegaMatchAssignmentStatus.QUEUED
                )
            } else {
                match
            }
        }

        // An empty release still produces a hold message, so a table holding only complete matches
        // is reported as held with nothing moved.
        val message = if (releasedMatchIds.isEmpty()) {
            "Table $tableNumber placed on hold • No live assignments required movement"
        } else {
            "Table $tableNumber placed on hold • ${releasedMatchIds.size} match assignment(s) safely returned to queue"
        }

        return MegaTableEvacuationResult(
            updatedMatches = updated,
            releasedMatchIds = releasedMatchIds,
            auditMessage = message
        )
    }

    /**
     * Returns the whole minutes left before forfeit review, never below zero. Elapsed time is
     * clamped to zero when currentMinute is earlier than calledAtMinute, so a clock behind the
     * call time reports the full grace. With grace 15: called at 100, now 108 gives 15 - 8 = 7;
     * now 120 gives 0; now 95 gives 15.
     */
    fun minutesUntilForfeitReview(
        calledAtMinute: Long,
        currentMinute: Long,
        graceMinutes: Int = DEFAULT_FORFEIT_GRACE_MINUTES
    ): Int {
        require(graceMinutes > 0) { "Grace period must be positive." }

        val elapsed = (currentMinute - calledAtMinute).coerceAtLeast(0L)
        // The result is at most graceMinutes, so converting back to Int cannot overflow.
        return (graceMinutes.toLong() - elapsed).coerceAtLeast(0L).toInt()
    }

    /**
     * Due exactly when no minutes remain, that is once at least graceMinutes have elapsed; called
     * at 100 with grace 15, it first returns true at minute 115.
     */
    fun isForfeitReviewDue(
        calledAtMinute: Long,
        currentMinute: Long,
        graceMinutes: Int = DEFAULT_FORFEIT_GRACE_MINUTES
    ): Boolean {
        return minutesUntilForfeitReview(
            calledAtMinute = calledAtMinute,
            currentMinute = currentMinute,
            graceMinutes = graceMinutes
        ) == 0
    }
}
