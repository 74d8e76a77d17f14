/*
 * Checks a seeded field, lays the seeds into a power-of-two slot list, then folds that list
 * pairwise once per round until one source is left. Each pair either passes a lone side forward or
 * becomes a match. Both of that match's inputs that are earlier matches get a winner route into
 * it. Matches build up in a list with an id-to-position map, so routeWinner can swap in a routed
 * copy of an earlier match. validateGraph then checks the finished routes before the plan is
 * built.
 */
package com.talnetor

/**
 * Generates a single-elimination bracket plan from seeded entrants.
 *
 * Seeds are placed in the bracket order supplied by the double-elimination
 * generator; byes are collapsed so only real matches are emitted.
 */
internal object CloudSingleEliminationBracketGenerator {

    const val MIN_ENTRANTS = 2
    /**
     * Caps the bracket at 4096 slots, so there are at most 12 rounds.
     */
    private const val MAX_ENTRANTS = 4_096

    fun generate(
        entrants: List<CloudTournamentEntrant>,
        raceTo: Int,
        tableCount: Int
    ): CloudSingleEliminationBracketPlan {
        require(raceTo in 1..100) { "RACE MUST BE BETWEEN 1 AND 100" }
        require(tableCount in 1..128) { "TABLES MUST BE BETWEEN 1 AND 128" }
        require(entrants.size in MIN_ENTRANTS..MAX_ENTRANTS) {
            "SINGLE ELIMINATION REQUIRES 2-4096 ENTRANTS"
        }
        require(entrants.map(CloudTournamentEntrant::entrantId).distinct().size == entrants.size) {
            "EVERY ENTRANT MUST HAVE A UNIQUE ID"
        }
        val seeds = entrants.map { it.seed ?: throw IllegalArgumentException("EVERY ENTRANT MUST HAVE A SEED") }
        require(seeds.distinct().size == entrants.size) { "EVERY ENTRANT MUST HAVE A UNIQUE SEED" }
        // Together with the distinct check, this rejects gaps. Seeds [1, 2, 4] sort to a list that
        // is not [1, 2, 3], so they fail.
        require(seeds.sorted() == (1..entrants.size).toList()) {
            "SEEDS MUST BE CONTIGUOUS FROM 1 TO ${entrants.size}"
        }

        // For example, 6 entrants give bracketSize 8 and roundCount 3. Seeds 7 and 8 then have no
        // entrant.
        val bracketSize = nextPowerOfTwo(entrants.size)
        val roundCount = log2PowerOfTwo(bracketSize)
        val entrantBySeed = entrants.associateBy { it.seed!! }
        val order = CloudDoubleEliminationBracketGenerator.seedOrder(bracketSize)
        // Seed numbers above the entrant count find no entrant and become Empty, which acts as a
        // bye.
        var sources: List<Source> = order.map { seed ->
            entrantBySeed[seed]?.let { Source.Entrant(it) } ?: Source.Empty
        }

        val matches = mutableListOf<CloudTournamentMatchInput>()
        val matchIndex = mutableMapOf<String, Int>()

        for (round in 1..roundCount) {
            val nextSources = mutableListOf<Source>()
            var matchNumberInRound = 0

            // The source list starts at a power of two and halves each round, so every chunk holds
            // two sources.
            sources.chunked(2).forEach { pair ->
                val top = pair.getOrElse(0) { Source.Empty }
                val bottom = pair.getOrElse(1) { Source.Empty }

                when {
                    top is Source.Empty && bottom is Source.Empty -> nextSources += Source.Empty
                    // A lone side advances with no match played; it may be a Winner that is routed
                    // in a later round.
                    top is Source.Empty -> nextSources += bottom
                    bottom is Source.Empty -> nextSources += top
                    else -> {
                        // Only pairs that become matches are counted, so ids in a round stay dense
                        // even when some pairs are byes.
                        matchNumberInRound += 1
                        val matchId = "S$round-M$matchNumberInRound"
                        val isChampionship = round == roundCount
                        // Both are null when the side is a Winner: the id stays null and the name
                        // empty until the result is routed in.
                        val topEntrant = (top as? Source.Entrant)?.entrant
                        val bottomEntrant = (bottom as? Source.Entrant)?.entrant
                        val match = CloudTournamentMatchInput(
                            matchId = matchId,
                            roundLabel = roundLabel(round, roundCount, bracketSize),
                            bracketSide = if (isChampionship) "SINGLE_FINAL" else "SINGLE",
                            playerOneEntrantId = topEntrant?.entrantId,
                            playerTwoEntrantId = bottomEntrant?.entrantId,
                            playerOneName = topEntrant?.displayName.orEmpty(),
                            playerTwoName = bottomEntrant?.displayName.orEmpty(),
                            playerOneScore = 0,
                            playerTwoScore = 0,
                            raceTo = raceTo,
                            tableName = "",
                            status = CloudTournamentMatchStatus.WAITING
                        )
                        // The position is recorded before the add, so it points at this match for
                        // a later routeWinner call.
                        matchIndex[matchId] = matches.size
                        matches += match

                        // Route both sources before this match itself can receive a
                        // downstream route. This keeps every source slot single-use.
                        routeWinner(matchIndex, matches, top, matchId, CloudTournamentMatchSlot.PLAYER_ONE)
                        routeWinner(matchIndex, matches, bottom, matchId, CloudTournamentMatchSlot.PLAYER_TWO)
                        // The match id is carried forward so the next round can route this winner.
                        nextSources += Source.Winner(matchId)
                    }
                }
            }
            sources = nextSources
        }

        // After roundCount halvings exactly one source remains. If it is an Entrant rather than a
        // Winner, no final was played and an exception is thrown.
        val championSource = sources.singleOrNull()
            ?: throw IllegalStateException("SINGLE-ELIMINATION BRACKET DID NOT RESOLVE")
        val championshipMatchId = (championSource as? Source.Winner)?.matchId
            ?: throw IllegalStateException("SINGLE-ELIMINATION CHAMPIONSHIP MATCH IS MISSING")
        validateGraph(matches, championshipMatchId)

        return CloudSingleEliminationBracketPlan(
            entrantCount = entrants.size,
            bracketSize = bracketSize,
            roundCount = roundCount,
            matches = matches,
            championshipMatchId = championshipMatchId
        )
    }

    private fun routeWinner(
        matchIndex: Map<String, Int>,
        matches: MutableList<CloudTournamentMatchInput>,
        source: Source,
        targetMatchId: String,
        targetSlot: CloudTournamentMatchSlot
    ) {
        // Entrant and Empty sources have no upstream match, so nothing is routed.
        val winnerSource = source as? Source.Winner ?: return
        val sourceMatchIndex = matchIndex[winnerSource.matchId]
            ?: throw IllegalStateException("SOURCE MATCH ${winnerSource.matchId} DOES NOT EXIST")
        val sourceMatch = matches[sourceMatchIndex]
        // A match already routed elsewhere throws, so each winner feeds a single slot.
        require(sourceMatch.winnerToMatchId.isNullOrBlank() && sourceMatch.winnerToSlot == null) {
            "SOURCE MATCH ${winnerSource.matchId} ALREADY HAS A WINNER ROUTE"
        }
        // The data-class copy replaces the stored match in place at its recorded position.
        matches[sourceMatchIndex] = sourceMatch.copy(
            winnerToMatchId = targetMatchId,
            winnerToSlot = targetSlot
        )
    }

    /**
     * Doubles from 1 until the value is reached: 5 goes 1, 2, 4, 8 and returns 8, and an exact
     * power returns itself.
     */
    internal fun nextPowerOfTwo(value: Int): Int {
        require(value >= 2) { "FIELD SIZE MUST BE AT LEAST 2" }
        var result = 1
        while (result < value) {
            result = result shl 1
        }
        return result
    }

    /**
     * Counts halvings: 8 → 4 → 2 → 1 gives 3.
     */
    private fun log2PowerOfTwo(value: Int): Int {
        var current = value
        var rounds = 0
        while (current > 1) {
            current = current shr 1
            rounds += 1
        }
        return rounds
    }

    private fun roundLabel(round: Int, roundCount: Int, bracketSize: Int): String {
        // bracketSize 32 at round 1 gives 16, which the last branch labels "ROUND OF 32".
        val teamsInRound = bracketSize shr round
        // Branch order matters: with roundCount 2, round 1 hits roundCount - 1 and is labelled
        // SEMIFINAL.
        return when (round) {
            roundCount -> "CHAMPIONSHIP"
            roundCount - 1 -> "SEMIFINAL"
            roundCount - 2 -> "QUARTERFINAL"
            else -> "SINGLE ELIMINATION • ROUND OF ${teamsInRound * 2}"
        }
    }

    private fun validateGraph(
        matches: List<CloudTournamentMatchInput>,
        championshipMatchId: String
    ) {
        require(matches.isNotEmpty()) { "SINGLE-ELIMINATION BRACKET HAS NO MATCHES" }
        require(matches.map(CloudTournamentMatchInput::matchId).distinct().size == matches.size) {
            "BRACKET MATCH IDS MUST BE UNIQUE"
        }
        val ids = matches.map(CloudTournamentMatchInput::matchId).toSet()
        // Keyed by target id and slot; add returns false on a repeat, which fails the require.
        val incomingSlots = mutableSetOf<Pair<String, CloudTournamentMatchSlot>>()
        matches.forEach { match ->
            val targetId = match.winnerToMatchId
            val targetSlot = match.winnerToSlot
            // Matches with no route are skipped; a route with only an id or only a slot is
            // rejected below.
            if (targetId.isNullOrBlank() && targetSlot == null) return@forEach
            require(!targetId.isNullOrBlank() && targetSlot != null) {
                "WINNER ROUTE MUST INCLUDE MATCH AND SLOT"
            }
            require(targetId in ids) { "BRACKET TARGET $targetId DOES NOT EXIST" }
            require(incomingSlots.add(targetId to targetSlot)) {
                "BRACKET TARGET $targetId $targetSlot HAS MORE THAN ONE SOURCE"
            }
        }

        val championship = matches.firstOrNull { it.matchId == championshipMatchId }
            ?: throw IllegalArgumentException("CHAMPIONSHIP MATCH DOES NOT EXIST")
        // The bracketSide is set from round == roundCount during generation, so this confirms the
        // final came from the last round.
        require(championship.bracketSide == "SINGLE_FINAL") {
            "SINGLE-ELIMINATION CHAMPIONSHIP MUST BE TERMINAL"
        }
        require(championship.winnerToMatchId.isNullOrBlank()) {
            "SINGLE-ELIMINATION CHAMPIONSHIP CANNOT ROUTE A WINNER"
        }
    }

    /**
     * Empty is an unfilled slot, Entrant a seeded player, and Winner the pending result of the
     * named match.
     */
    private sealed interface Source {
        data class Entrant(val entrant: CloudTournamentEntrant) : Source
        data object Empty : Source
        data class Winner(val matchId: String) : Source
    }
}
