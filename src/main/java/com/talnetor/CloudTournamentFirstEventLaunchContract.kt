/*
 * Decides whether a tournament's first event may have its bracket built automatically by gathering
 * readable blocker messages from the loading and error state, the tournament's format and status,
 * the entrant count, ids and seeds, check-in and any existing matches. When the field is
 * structurally sound, it also dry-runs the single or double elimination generator and the opening
 * wave planner to count the projected matches and the immediately playable ones, and any thrown
 * error becomes a blocker. Readiness is granted only when no blocker remains, so callers should
 * gate the build on canBuildBracket and otherwise show the blockers.
 */
package com.talnetor

internal object CloudTournamentFirstEventLaunchContract {
    const val MIN_FIRST_EVENT_ENTRANTS = 2
    const val MAX_FIRST_EVENT_ENTRANTS = 64

    fun evaluate(state: CloudTournamentState): CloudTournamentFirstEventReadiness {
        val blockers = mutableListOf<String>()
        val tournament = state.tournament
        val entrants = state.entrants
        // Counted once and reused both for the check-in blocker and for the returned readiness.
        val checkedInCount = entrants.count { it.checkedIn }

        if (state.loading) {
            blockers.add("TOURNAMENT DATA IS STILL LOADING")
        }
        // Only a non-blank error message becomes a blocker, and its text is passed through
        // unchanged.
        state.errorMessage?.takeIf { it.isNotBlank() }?.let(blockers::add)

        if (tournament == null) {
            blockers.add("TOURNAMENT NOT FOUND")
        } else {
            // ROUND_ROBIN, SWISS and CUSTOM are blocked here and are also kept out of the
            // projection below.
            if (
                tournament.format != CloudTournamentFormat.DOUBLE_ELIMINATION &&
                tournament.format != CloudTournamentFormat.SINGLE_ELIMINATION
            ) {
                blockers.add(
                    "AUTOMATIC LAUNCH IS CURRENTLY PROVEN FOR SINGLE OR DOUBLE ELIMINATION"
                )
            }
            if (tournament.format == CloudTournamentFormat.DOUBLE_ELIMINATION && entrants.size < CloudDoubleEliminationBracketGenerator.MIN_ENTRANTS) {
                blockers.add("DOUBLE ELIMINATION REQUIRES AT LEAST 4 PLAYERS")
            }
            if (tournament.status != CloudTournamentStatus.CHECK_IN) {
                blockers.add(
                    "LOCK THE ROSTER AND START CHECK-IN BEFORE BUILDING THE BRACKET"
                )
            }
        }

        // The range is inclusive, so 2 and 64 entrants pass while 0, 1 or 65 add this blocker.
        if (entrants.size !in MIN_FIRST_EVENT_ENTRANTS..MAX_FIRST_EVENT_ENTRANTS) {
            blockers.add("FIRST EVENT FIELD MUST HAVE 2-$MAX_FIRST_EVENT_ENTRANTS PLAYERS")
        }

        val entrantIds = entrants.map { it.entrantId }
        if (entrantIds.distinct().size != entrants.size) {
            blockers.add("EVERY ENTRANT MUST HAVE A UNIQUE ID")
        }

        val seeds = entrants.mapNotNull { it.seed }
        when {
            // Only the first failing seed rule is reported. For example, seeds [1, 3] for two
            // entrants pass the count and uniqueness checks but fail contiguity, because [1, 3]
            // differs from [1, 2].
            seeds.size != entrants.size -> {
                blockers.add("EVERY ENTRANT MUST HAVE A SEED")
            }

            seeds.distinct().size != seeds.size -> {
                blockers.add("EVERY ENTRANT MUST HAVE A UNIQUE SEED")
            }

            seeds.sorted() != (1..entrants.size).toList() -> {
                blockers.add("SEEDS MUST BE CONTIGUOUS FROM 1 TO ${entrants.size}")
            }
        }

        // For example, 5 entrants with 3 checked in gives "2 PLAYERS STILL NEED CHECK-IN", and a
        // single missing entrant drops the plural S.
        if (checkedInCount != entrants.size) {
            val missing = entrants.size - checkedInCount
            blockers.add("$missing PLAYER${if (missing == 1) "" else "S"} STILL NEED CHECK-IN")
        }

        if (state.matches.isNotEmpty()) {
            blockers.add("TOURNAMENT ALREADY HAS MATCHES — AUTOMATIC BRACKET BUILD IS LOCKED")
        }

        // Both counts stay 0 when the projection is skipped or throws before they are assigned.
        var projectedMatchCount = 0
        var openingReadyMatchCount = 0
        // The bracket is only generated when the field passes every structural check above
        val structureCanBeProjected = tournament != null &&
            (
                tournament.format == CloudTournamentFormat.DOUBLE_ELIMINATION ||
                    tournament.format == CloudTournamentFormat.SINGLE_ELIMINATION
                ) &&
            entrants.size in MIN_FIRST_EVENT_ENTRANTS..MAX_FIRST_EVENT_ENTRANTS &&
            entrantIds.distinct().size == entrants.size &&
            seeds.size == entrants.size &&
            seeds.distinct().size == seeds.size &&
            seeds.sorted() == (1..entrants.size).toList()
        if (structureCanBeProjected) {
            // Check-in and status are not part of the projection condition, so counts can be
            // reported while those blockers still stand. Any exception from the generators or the
            // planner is caught and its message becomes a blocker.
            runCatching {
                // Cannot fail here, because structureCanBeProjected already required a non-null
                // tournament.
                val summary = requireNotNull(tournament)
                val generated = when (summary.format) {
                    CloudTournamentFormat.DOUBLE_ELIMINATION -> {
                        val plan = CloudDoubleEliminationBracketGenerator.generate(
                            entrants = entrants,
                            raceTo = summary.defaultRaceTo,
                            tableCount = summary.tableCount
                        )
                        CloudTournamentOpeningWavePlanner.prepare(
                            plan = plan,
                            tableCount = summary.tableCount
                        )
                    }

                    CloudTournamentFormat.SINGLE_ELIMINATION -> {
                        val plan = CloudSingleEliminationBracketGenerator.generate(
                            entrants = entrants,
                            raceTo = summary.defaultRaceTo,
                            tableCount = summary.tableCount
                        )
                        CloudTournamentOpeningWavePlanner.prepare(
                            plan = plan,
                            tableCount = summary.tableCount
                        )
                    }

                    else -> emptyList()
                }

                // The total includes every planned match, while the ready count covers only those
                // the planner left READY.
                projectedMatchCount = generated.size
                openingReadyMatchCount = generated.count {
                    it.status == CloudTournamentMatchStatus.READY
                }
                if (openingReadyMatchCount == 0) {
                    blockers.add("NO PLAYABLE OPENING MATCHES WERE GENERATED")
                }
            }.onFailure { error ->
                blockers.add(error.message ?: "BRACKET COULD NOT BE GENERATED")
            }
        }

        // Removes repeated messages, such as an error message that also came back from the
        // generator, so each blocker is shown once.
        val uniqueBlockers = blockers.distinct()
        return CloudTournamentFirstEventReadiness(
            canBuildBracket = uniqueBlockers.isEmpty(),
            entrantCount = entrants.size,
            checkedInCount = checkedInCount,
            projectedMatchCount = projectedMatchCount,
            openingReadyMatchCount = openingReadyMatchCount,
            blockers = uniqueBlockers
        )
    }
}
