/*
 * Removes BYE placeholders from a full double-elimination plan and returns a plan holding only the
 * matches that two real entrants can reach. normalize first records where each match slot gets its
 * occupant: a seeded entrant, an empty bye, or the winner or loser of another match. A memoized
 * depth-first resolve then walks these sources. It collapses matches with fewer than two real
 * inputs and keeps the rest in retainedInputs. Kept matches are rebuilt with cleared scores and
 * routes, rewired from the resolved sources, and checked by validateNormalizedGraph before the
 * plan is returned.
 */
package com.talnetor

/**
 * Collapses BYE branches out of a double-elimination bracket plan.
 *
 * Every empty branch collapses to its real descendant. If only one source of a match is real,
 * that source is passed through upward as the winner and the loser outcome becomes empty; if no
 * source is real, both winner and loser outcomes become empty. Only matches with two real
 * sources are retained and rewired.
 */
internal object CloudDoubleEliminationByeNormalizer {

    /**
     * realEntrantCount becomes the returned plan's entrantCount and sets the expected match count
     * in validation. Any broken rule ends in an IllegalStateException from check or error, so no
     * partial plan is returned.
     */
    fun normalize(
        fullPlan: CloudDoubleEliminationBracketPlan,
        realEntrantCount: Int,
    ): CloudDoubleEliminationBracketPlan {
        // Keyed by matchId. A later match with the same id replaces the earlier entry, and the
        // rebuild below copies from whatever this map holds.
        val matchById = fullPlan.matches
            .associateByTo(linkedMapOf()) { it.matchId }

        // Maps each (matchId, slot) to the one thing that fills it. putSource fails as soon as a
        // slot is claimed twice, whether by two seeds, a seed and a route, or two routes.
        val rawSlotSources = linkedMapOf<Pair<String, CloudTournamentMatchSlot>, RawSource>()
        for (input in fullPlan.matches) {
            // A null or blank entrant id records nothing, so the slot stays open for an incoming
            // route and otherwise resolves as empty. An id accepted by isByeEntrantId is stored as
            // Empty, so it never counts as a participant.
            input.playerOneEntrantId
                ?.takeIf(String::isNotBlank)
                ?.let {
                    rawSlotSources.putSource(
                        matchId = input.matchId,
                        slot = CloudTournamentMatchSlot.PLAYER_ONE,
                        source = if (CloudFlexibleDoubleEliminationBracketGenerator.isByeEntrantId(it)) {
                            RawSource.Empty
                        } else {
                            RawSource.Seed(
                                entrantId = it,
                                displayName = input.playerOneName,
                            )
                        },
                    )
                }

            input.playerTwoEntrantId
                ?.takeIf(String::isNotBlank)
                ?.let {
                    rawSlotSources.putSource(
                        matchId = input.matchId,
                        slot = CloudTournamentMatchSlot.PLAYER_TWO,
                        source = if (CloudFlexibleDoubleEliminationBracketGenerator.isByeEntrantId(it)) {
                            RawSource.Empty
                        } else {
                            RawSource.Seed(
                                entrantId = it,
                                displayName = input.playerTwoName,
                            )
                        },
                    )
                }

            // The route is recorded on the target slot, not on this match, so resolving a slot can
            // look backward to the match that feeds it. A route with only one of match or slot set
            // is ignored.
            val winnerMatch = input.winnerToMatchId
            val winnerSlot = input.winnerToSlot
            if (winnerMatch != null && winnerSlot != null) {
                rawSlotSources.putSource(
                    matchId = winnerMatch,
                    slot = winnerSlot,
                    source = RawSource.Outcome(
                        matchId = input.matchId,
                        kind = OutcomeKind.WINNER,
                    ),
                )
            }

            val loserMatch = input.loserToMatchId
            val loserSlot = input.loserToSlot
            if (loserMatch != null && loserSlot != null) {
                rawSlotSources.putSource(
                    matchId = loserMatch,
                    slot = loserSlot,
                    source = RawSource.Outcome(
                        matchId = input.matchId,
                        kind = OutcomeKind.LOSER,
                    ),
                )
            }
        }

        // Memo of each resolved match's winner and loser outputs, so a match that feeds two slots
        // is evaluated only once.
        val outputsByMatch = linkedMapOf<String, ResolvedOutputs>()
        // Filled only for matches with two real inputs, in the order their resolution finishes.
        // That order puts feeder matches before the matches they feed.
        val retainedInputs = linkedMapOf<String, RetainedInputs>()
        // Matches currently on the recursion stack. Meeting one again before it finishes means the
        // routes form a loop.
        val resolving = linkedSetOf<String>()

        // Declared locally so it can share the maps above. resolveSource calls back into it
        // through a function reference to follow Outcome sources recursively.
        fun resolve(matchId: String): ResolvedOutputs {
            // The memo lookup comes before the cycle check, so reaching an already finished match
            // a second time is not mistaken for a cycle.
            outputsByMatch[matchId]?.let { return it }
            check(matchId in matchById) { "BRACKET SOURCE $matchId DOES NOT EXIST" }
            check(resolving.add(matchId)) { "BRACKET GRAPH CONTAINS A CYCLE AT $matchId" }

            // The reset match always reports empty outputs, and its own inputs are never examined.
            // Nothing downstream inherits a participant through it, and it is never put in
            // retainedInputs.
            val resolved = if (matchId == fullPlan.resetMatchId) {
                ResolvedOutputs(
                    winner = ResolvedSource.Empty,
                    loser = ResolvedSource.Empty,
                )
            } else {
                val inputs = RetainedInputs(
                    playerOne = resolveSource(
                        ::resolve,
                        rawSlotSources[matchId to CloudTournamentMatchSlot.PLAYER_ONE],
                    ),
                    playerTwo = resolveSource(
                        ::resolve,
                        rawSlotSources[matchId to CloudTournamentMatchSlot.PLAYER_TWO],
                    ),
                )
                // Example: seed A versus a bye gives one active source, so the winner output is
                // Seed A itself and the loser output is Empty. A slot fed by this winner then
                // holds A directly, and a slot fed by this loser becomes empty and may collapse in
                // turn.
                val activeSources = listOf(inputs.playerOne, inputs.playerTwo)
                    .filterNot { it == ResolvedSource.Empty }

                when (activeSources.size) {
                    0 -> ResolvedOutputs(
                        winner = ResolvedSource.Empty,
                        loser = ResolvedSource.Empty,
                    )

                    1 -> ResolvedOutputs(
                        winner = activeSources.single(),
                        loser = ResolvedSource.Empty,
                    )

                    // This is the only branch that keeps a match. Its outputs become references to
                    // its own winner and loser, which later turn into real routes.
                    2 -> {
                        retainedInputs[matchId] = inputs
                        ResolvedOutputs(
                            winner = ResolvedSource.RetainedOutcome(
                                matchId = matchId,
                                kind = OutcomeKind.WINNER,
                            ),
                            loser = ResolvedSource.RetainedOutcome(
                                matchId = matchId,
                                kind = OutcomeKind.LOSER,
                            ),
                        )
                    }

                    else -> error("A MATCH CANNOT HAVE MORE THAN TWO PARTICIPANTS")
                }
            }

            // Cleared only on success. A failing check throws out of normalize entirely, so a
            // leftover entry never matters.
            resolving.remove(matchId)
            outputsByMatch[matchId] = resolved
            return resolved
        }

        // Every match is resolved, not just those reachable from the championship, so matches that
        // feed nothing are still examined. The reset match is skipped because its outputs are
        // fixed above.
        fullPlan.matches.forEach { input ->
            if (input.matchId != fullPlan.resetMatchId) {
                resolve(input.matchId)
            }
        }

        // If the championship collapsed to fewer than two real inputs, there is no final to
        // publish, so normalization stops here.
        check(fullPlan.championshipMatchId in retainedInputs) {
            "CHAMPIONSHIP WAS LOST WHILE NORMALIZING BYES"
        }

        // Rebuilt copies start with no routes. Seeds are kept only where the resolved input is a
        // Seed, so a slot fed by a RetainedOutcome gets a null id and an empty name.
        var normalizedById = linkedMapOf<String, CloudTournamentMatchInput>()
        retainedInputs.forEach { (matchId, inputs) ->
            val source = matchById.getValue(matchId)
            normalizedById[matchId] = source.copy(
                playerOneEntrantId = (inputs.playerOne as? ResolvedSource.Seed)?.entrantId,
                playerTwoEntrantId = (inputs.playerTwo as? ResolvedSource.Seed)?.entrantId,
                playerOneName = (inputs.playerOne as? ResolvedSource.Seed)?.displayName.orEmpty(),
                playerTwoName = (inputs.playerTwo as? ResolvedSource.Seed)?.displayName.orEmpty(),
                playerOneScore = 0,
                playerTwoScore = 0,
                status = CloudTournamentMatchStatus.WAITING,
                winnerToMatchId = null,
                winnerToSlot = null,
                loserToMatchId = null,
                loserToSlot = null,
            )
        }
        // The reset match is always published, with empty slots and no routes, because it was
        // never resolved into retainedInputs.
        normalizedById[fullPlan.resetMatchId] = matchById.getValue(fullPlan.resetMatchId).copy(
            playerOneEntrantId = null,
            playerTwoEntrantId = null,
            playerOneName = "",
            playerTwoName = "",
            playerOneScore = 0,
            playerTwoScore = 0,
            status = CloudTournamentMatchStatus.WAITING,
            winnerToMatchId = null,
            winnerToSlot = null,
            loserToMatchId = null,
            loserToSlot = null,
        )

        // Wiring runs only after every retained match has its copy, because connect rewrites the
        // source match in this map. Connecting earlier would let the later copy erase the route.
        // Seed and Empty inputs add no route.
        retainedInputs.forEach { (matchId, inputs) ->
            normalizedById.connect(
                source = inputs.playerOne,
                targetMatchId = matchId,
                targetSlot = CloudTournamentMatchSlot.PLAYER_ONE,
            )
            normalizedById.connect(
                source = inputs.playerTwo,
                targetMatchId = matchId,
                targetSlot = CloudTournamentMatchSlot.PLAYER_TWO,
            )
        }

        // Restores the input plan's match order and drops every collapsed match.
        val normalizedMatches = fullPlan.matches.mapNotNull { normalizedById[it.matchId] }
        validateNormalizedGraph(
            matches = normalizedMatches,
            championshipMatchId = fullPlan.championshipMatchId,
            resetMatchId = fullPlan.resetMatchId,
            realEntrantCount = realEntrantCount,
        )

        // Other plan fields, including championshipMatchId and resetMatchId, are carried over
        // unchanged.
        return fullPlan.copy(
            entrantCount = realEntrantCount,
            matches = normalizedMatches,
        )
    }

    /**
     * put returns the previous value, so a non-null result means the slot already had a source.
     */
    private fun MutableMap<Pair<String, CloudTournamentMatchSlot>, RawSource>.putSource(
        matchId: String,
        slot: CloudTournamentMatchSlot,
        source: RawSource,
    ) {
        check(put(matchId to slot, source) == null) {
            "BRACKET SLOT $matchId $slot HAS MORE THAN ONE SOURCE"
        }
    }

    /**
     * Null means no source was recorded for the slot and is treated like an explicit bye. An
     * Outcome source is replaced by whatever the referenced match resolves to. That may be a seed
     * passed straight through, Empty, or a retained match's outcome.
     */
    private fun resolveSource(
        resolveOutputs: (String) -> ResolvedOutputs,
        source: RawSource?,
    ): ResolvedSource = when (source) {
        null,
        RawSource.Empty,
        -> ResolvedSource.Empty

        is RawSource.Seed -> ResolvedSource.Seed(
            entrantId = source.entrantId,
            displayName = source.displayName,
        )

        is RawSource.Outcome -> {
            val outputs = resolveOutputs(source.matchId)
            when (source.kind) {
                OutcomeKind.WINNER -> outputs.winner
                OutcomeKind.LOSER -> outputs.loser
            }
        }
    }

    /**
     * Points the winner or loser route of the match that produced source at targetSlot of
     * targetMatchId, replacing that match's entry in the map with an updated copy.
     */
    private fun MutableMap<String, CloudTournamentMatchInput>.connect(
        source: ResolvedSource,
        targetMatchId: String,
        targetSlot: CloudTournamentMatchSlot,
    ) {
        if (source !is ResolvedSource.RetainedOutcome) return
        val sourceMatch = checkNotNull(this[source.matchId]) {
            "NORMALIZED SOURCE ${source.matchId} WAS NOT RETAINED"
        }
        val updated = when (source.kind) {
            OutcomeKind.WINNER -> {
                // Each outcome may go to one slot only. Copies start with null routes, so a second
                // assignment means two slots resolved to the same outcome.
                check(sourceMatch.winnerToMatchId == null && sourceMatch.winnerToSlot == null) {
                    "WINNER OF ${source.matchId} HAS MORE THAN ONE DESTINATION"
                }
                sourceMatch.copy(
                    winnerToMatchId = targetMatchId,
                    winnerToSlot = targetSlot,
                )
            }

            OutcomeKind.LOSER -> {
                check(sourceMatch.loserToMatchId == null && sourceMatch.loserToSlot == null) {
                    "LOSER OF ${source.matchId} HAS MORE THAN ONE DESTINATION"
                }
                sourceMatch.copy(
                    loserToMatchId = targetMatchId,
                    loserToSlot = targetSlot,
                )
            }
        }
        this[source.matchId] = updated
    }

    /**
     * Runs final structural checks on the published graph, testing the result itself rather than
     * relying on the resolution steps.
     */
    private fun validateNormalizedGraph(
        matches: List<CloudTournamentMatchInput>,
        championshipMatchId: String,
        resetMatchId: String,
        realEntrantCount: Int,
    ) {
        val ids = matches.map { it.matchId }
        check(ids.distinct().size == ids.size) {
            "NORMALIZED MATCH IDS MUST BE UNIQUE"
        }
        check(championshipMatchId in ids) {
            "NORMALIZED CHAMPIONSHIP IS MISSING"
        }
        check(resetMatchId in ids) {
            "NORMALIZED CHAMPIONSHIP RESET IS MISSING"
        }
        // Example: 5 real entrants must yield exactly 9 matches, reset included.
        check(matches.size == (realEntrantCount * 2) - 1) {
            "NORMALIZED DOUBLE-ELIMINATION MATCH COUNT IS INVALID"
        }

        val idSet = ids.toSet()
        val destinations = linkedSetOf<Pair<String, CloudTournamentMatchSlot>>()
        matches.forEach { input ->
            check(
                !CloudFlexibleDoubleEliminationBracketGenerator.isByeEntrantId(input.playerOneEntrantId) &&
                    !CloudFlexibleDoubleEliminationBracketGenerator.isByeEntrantId(input.playerTwoEntrantId),
            ) {
                "BYE PLACEHOLDER LEAKED INTO A PUBLISHED MATCH"
            }

            // A route must be either fully set or fully absent, so a half route fails. Each target
            // slot may be fed by one route only.
            listOf(
                input.winnerToMatchId to input.winnerToSlot,
                input.loserToMatchId to input.loserToSlot,
            ).forEach { (targetMatchId, targetSlot) ->
                if (targetMatchId == null && targetSlot == null) return@forEach
                check(targetMatchId != null && targetSlot != null) {
                    "NORMALIZED ROUTE MUST INCLUDE MATCH AND SLOT"
                }
                check(targetMatchId in idSet) {
                    "NORMALIZED ROUTE TARGET $targetMatchId IS MISSING"
                }
                check(destinations.add(targetMatchId to targetSlot)) {
                    "NORMALIZED TARGET $targetMatchId $targetSlot HAS MORE THAN ONE SOURCE"
                }
            }
        }

        // destinations holds only routed slots, so the championship must be fed by two routes,
        // never by a seed directly.
        val championshipIncoming = destinations.count { it.first == championshipMatchId }
        check(championshipIncoming == 2) {
            "NORMALIZED CHAMPIONSHIP MUST HAVE TWO INCOMING SOURCES"
        }
    }

    private enum class OutcomeKind {
        WINNER,
        LOSER,
    }

    /**
     * A slot's source as read from the input plan, before any collapsing.
     */
    private sealed interface RawSource {
        data object Empty : RawSource

        data class Seed(
            val entrantId: String,
            val displayName: String,
        ) : RawSource

        data class Outcome(
            val matchId: String,
            val kind: OutcomeKind,
        ) : RawSource
    }

    /**
     * A slot's source after collapsing: a seed, nothing, or the outcome of a match that is kept.
     */
    private sealed interface ResolvedSource {
        data object Empty : ResolvedSource

        data class Seed(
            val entrantId: String,
            val displayName: String,
        ) : ResolvedSource

        data class RetainedOutcome(
            val matchId: String,
            val kind: OutcomeKind,
        ) : ResolvedSource
    }

    /**
     * What a match hands downstream: its winner and loser, each of which may be a passed-through
     * seed or Empty.
     */
    private data class ResolvedOutputs(
        val winner: ResolvedSource,
        val loser: ResolvedSource,
    )

    /**
     * The two resolved inputs of a kept match, used both to fill its seeds and to wire routes into
     * it.
     */
    private data class RetainedInputs(
        val playerOne: ResolvedSource,
        val playerTwo: ResolvedSource,
    )
}
