/*
 * Builds every match of a double-elimination bracket for a power-of-two field and hands every
 * other field size to the flexible generator. generate validates the input, then creates the
 * winners-bracket matches with seeded first-round pairings from seedOrder, then empty
 * losers-bracket matches, then the championship and its reset. Each match names the match and slot
 * that its winner or loser moves into. Only winners round one gets entrants directly, and later
 * slots are filled only through these routes. validateGraph checks that the routes form a
 * consistent graph before the plan is returned.
 */
package com.talnetor

import kotlin.math.log2

/**
 * Pure tournament algorithm with no Android, Firebase, Context, or UI references.
 */
object CloudDoubleEliminationBracketGenerator {
    /**
     * Lower bound for the entrant-count check in generate; four entrants give 2 * 2 - 2 = 2 losers
     * rounds.
     */
    const val MIN_ENTRANTS = 4

    /**
     * The returned match list is ordered winners rounds, then losers rounds, then the
     * championship, then the reset, and any failed check throws IllegalArgumentException from
     * require.
     */
    fun generate(
        entrants: List<CloudTournamentEntrant>,
        raceTo: Int,
        tableCount: Int
    ): CloudDoubleEliminationBracketPlan {
        require(raceTo in 1..100) { "RACE MUST BE BETWEEN 1 AND 100" }
        require(tableCount in 1..128) { "TABLES MUST BE BETWEEN 1 AND 128" }
        require(entrants.size in MIN_ENTRANTS..4096) {
            "DOUBLE ELIMINATION REQUIRES 4-4096 ENTRANTS"
        }
        // Fields that are not a power of two are handled by the flexible generator.
        if ((entrants.size and (entrants.size - 1)) != 0) {
            // The bit test above is zero only for powers of two (8 and 7 gives 0, 6 and 5 gives
            // 4), and sizes that return here skip the ID and seed checks that follow.
            return CloudFlexibleDoubleEliminationBracketGenerator.generate(
                entrants = entrants,
                raceTo = raceTo,
                tableCount = tableCount
            )
        }

        val uniqueIds = entrants.map { it.entrantId }
        require(uniqueIds.distinct().size == entrants.size) {
            "EVERY ENTRANT MUST HAVE A UNIQUE ID"
        }
        val seeds = entrants.map {
            requireNotNull(it.seed) { "EVERY ENTRANT MUST HAVE A SEED" }
        }
        require(seeds.distinct().size == entrants.size) {
            "EVERY ENTRANT MUST HAVE A UNIQUE SEED"
        }
        // Together with the distinct check, this requires the seeds to be exactly 1 to n, so every
        // position from seedOrder resolves through getValue.
        require(seeds.sorted() == (1..entrants.size).toList()) {
            "SEEDS MUST BE CONTIGUOUS FROM 1 TO ${entrants.size}"
        }

        // Every seed is non-null here because each one passed requireNotNull above.
        val entrantBySeed = entrants.associateBy { it.seed!! }
        val bracketSize = entrants.size
        // This is exact for a power of two: 16 entrants give 4 winners rounds and 2 * 4 - 2 = 6
        // losers rounds.
        val winnersRounds = log2(bracketSize.toDouble()).toInt()
        val losersRounds = winnersRounds * 2 - 2
        val championshipId = "GF-M1"
        val championshipResetId = "GF-RESET-M1"
        val matches = mutableListOf<CloudTournamentMatchInput>()

        // Maps a winners round to the losers round its losers drop into, so round 2 maps to losers
        // round 2 and round 3 maps to losers round 4.
        fun losersAfterWinnersRound(round: Int): Int = (round * 2) - 2

        // seedOrder(8) is [1, 8, 4, 5, 2, 7, 3, 6], so round one pairs 1 v 8, 4 v 5, 2 v 7 and 3 v
        // 6.
        val seedOrder = seedOrder(bracketSize)
        for (round in 1..winnersRounds) {
            // Each round halves the match count, so 8 entrants give 4, 2 and 1 matches in rounds
            // 1, 2 and 3.
            val matchCount = bracketSize shr round
            for (match in 1..matchCount) {
                val playerOne: CloudTournamentEntrant?
                val playerTwo: CloudTournamentEntrant?
                if (round == 1) {
                    val first = seedOrder[(match - 1) * 2]
                    val second = seedOrder[(match - 1) * 2 + 1]
                    playerOne = entrantBySeed.getValue(first)
                    playerTwo = entrantBySeed.getValue(second)
                } else {
                    playerOne = null
                    playerTwo = null
                }
                // Matches 1 and 2 feed next-round match 1 and matches 3 and 4 feed match 2, with
                // the odd-numbered match filling Player One.
                val winnerTargetId = if (round < winnersRounds) {
                    "W${round + 1}-M${(match + 1) / 2}"
                } else {
                    championshipId
                }
                val winnerTargetSlot = if (round < winnersRounds) {
                    if (match % 2 == 1) {
                        CloudTournamentMatchSlot.PLAYER_ONE
                    } else {
                        CloudTournamentMatchSlot.PLAYER_TWO
                    }
                } else {
                    // The winners champion always takes Player One of the championship, facing the
                    // losers champion in Player Two.
                    CloudTournamentMatchSlot.PLAYER_ONE
                }

                val loserTargetId: String
                val loserTargetSlot: CloudTournamentMatchSlot
                if (round == 1) {
                    // First-round losers pair off the same way the winners do, so losers round one
                    // has half as many matches as winners round one.
                    loserTargetId = "L1-M${(match + 1) / 2}"
                    loserTargetSlot = if (match % 2 == 1) {
                        CloudTournamentMatchSlot.PLAYER_ONE
                    } else {
                        CloudTournamentMatchSlot.PLAYER_TWO
                    }
                } else {
                    // Later losers drop into Player Two in reverse match order: with 8 entrants,
                    // the loser of W2-M1 goes to L2-M2 and the loser of W2-M2 goes to L2-M1.
                    loserTargetId = "L${losersAfterWinnersRound(round)}-M${matchCount - match + 1}"
                    loserTargetSlot = CloudTournamentMatchSlot.PLAYER_TWO
                }

                matches.add(
                    CloudTournamentMatchInput(
                        matchId = "W$round-M$match",
                        roundLabel = if (round == winnersRounds) {
                            "WINNERS FINAL"
                        } else {
                            "WINNERS ROUND $round"
                        },
                        bracketSide = "WINNERS",
                        playerOneEntrantId = playerOne?.entrantId,
                        playerTwoEntrantId = playerTwo?.entrantId,
                        playerOneName = playerOne?.displayName.orEmpty(),
                        playerTwoName = playerTwo?.displayName.orEmpty(),
                        playerOneScore = 0,
                        playerTwoScore = 0,
                        raceTo = raceTo,
                        tableName = "",
                        status = CloudTournamentMatchStatus.WAITING,
                        winnerToMatchId = winnerTargetId,
                        winnerToSlot = winnerTargetSlot,
                        loserToMatchId = loserTargetId,
                        loserToSlot = loserTargetSlot
                    )
                )
            }
        }

        for (round in 1..losersRounds) {
            // dropRound groups the losers rounds in pairs: rounds 1 and 2 use 2 and rounds 3 and 4
            // use 3, so 8 entrants give losers rounds of 2, 2, 1 and 1 matches.
            val dropRound = ((round + 1) / 2) + 1
            val matchCount = bracketSize shr dropRound
            for (match in 1..matchCount) {
                val winnerTargetId: String
                val winnerTargetSlot: CloudTournamentMatchSlot
                when {
                    // The losers final's winner fills championship Player Two, and the validation
                    // below requires this route alongside the winners final route.
                    round == losersRounds -> {
                        winnerTargetId = championshipId
                        winnerTargetSlot = CloudTournamentMatchSlot.PLAYER_TWO
                    }
                    // Odd loser-bracket rounds send their winner to the match with the
                    // same number in the next round.
                    round % 2 == 1 -> {
                        // Keeping the match number works because each even round has as many
                        // matches as the odd round before it, with its Player Two slot taken by a
                        // winners-bracket loser.
                        winnerTargetId = "L${round + 1}-M$match"
                        winnerTargetSlot = CloudTournamentMatchSlot.PLAYER_ONE
                    }
                    // Even loser-bracket rounds pair off into a next round with half the
                    // matches: odd matches feed Player One, even matches feed Player Two.
                    else -> {
                        winnerTargetId = "L${round + 1}-M${(match + 1) / 2}"
                        winnerTargetSlot = if (match % 2 == 1) {
                            CloudTournamentMatchSlot.PLAYER_ONE
                        } else {
                            CloudTournamentMatchSlot.PLAYER_TWO
                        }
                    }
                }
                matches.add(
                    CloudTournamentMatchInput(
                        matchId = "L$round-M$match",
                        roundLabel = if (round == losersRounds) {
                            "LOSERS FINAL"
                        } else {
                            "LOSERS ROUND $round"
                        },
                        bracketSide = "LOSERS",
                        playerOneEntrantId = null,
                        playerTwoEntrantId = null,
                        playerOneName = "",
                        playerTwoName = "",
                        playerOneScore = 0,
                        playerTwoScore = 0,
                        raceTo = raceTo,
                        tableName = "",
                        status = CloudTournamentMatchStatus.WAITING,
                        winnerToMatchId = winnerTargetId,
                        winnerToSlot = winnerTargetSlot
                    )
                )
            }
        }

        // resetIfWinnerSlot names Player Two, the losers-bracket side, as the winner that sends
        // play into the reset match.
        matches.add(
            CloudTournamentMatchInput(
                matchId = championshipId,
                roundLabel = "CHAMPIONSHIP FINAL",
                bracketSide = "CHAMPIONSHIP",
                playerOneEntrantId = null,
                playerTwoEntrantId = null,
                playerOneName = "",
                playerTwoName = "",
                playerOneScore = 0,
                playerTwoScore = 0,
                raceTo = raceTo,
                tableName = "",
                status = CloudTournamentMatchStatus.WAITING,
                resetToMatchId = championshipResetId,
                resetIfWinnerSlot = CloudTournamentMatchSlot.PLAYER_TWO
            )
        )
        // No route in this graph points at the reset match, so nothing here fills its players.
        matches.add(
            CloudTournamentMatchInput(
                matchId = championshipResetId,
                roundLabel = "CHAMPIONSHIP RESET",
                bracketSide = "RESET",
                playerOneEntrantId = null,
                playerTwoEntrantId = null,
                playerOneName = "",
                playerTwoName = "",
                playerOneScore = 0,
                playerTwoScore = 0,
                raceTo = raceTo,
                tableName = "",
                status = CloudTournamentMatchStatus.WAITING
            )
        )

        // Runs only after the full list is built, so routes into later losers rounds and into the
        // championship can be resolved.
        validateGraph(matches, championshipId, championshipResetId)
        return CloudDoubleEliminationBracketPlan(
            entrantCount = entrants.size,
            winnersRoundCount = winnersRounds,
            losersRoundCount = losersRounds,
            matches = matches,
            championshipMatchId = championshipId,
            resetMatchId = championshipResetId
        )
    }

    /**
     * Builds the seeded order by doubling, following each seed s with its partner current + 1 - s.
     * Starting from [1, 2], size 4 gives [1, 4, 2, 3], and each adjacent pair sums to the current
     * size plus one.
     */
    internal fun seedOrder(size: Int): List<Int> {
        require(size >= 2 && (size and (size - 1)) == 0) {
            "SEED ORDER REQUIRES A POWER OF TWO"
        }
        var order = listOf(1, 2)
        var current = 2
        while (current < size) {
            current *= 2
            val next = mutableListOf<Int>()
            for (seed in order) {
                next.add(seed)
                next.add(current + 1 - seed)
            }
            order = next
        }
        return order
    }

    /**
     * Checks the finished match list and throws on the first broken rule, without changing any
     * match.
     */
    private fun validateGraph(
        matches: List<CloudTournamentMatchInput>,
        championshipId: String,
        resetId: String
    ) {
        val matchIds = matches.map { it.matchId }
        require(matchIds.distinct().size == matchIds.size) {
            "BRACKET MATCH IDS MUST BE UNIQUE"
        }
        val idSet = matchIds.toSet()
        // Records each (target match, slot) pair that is already fed, so a second route into the
        // same slot makes add return false and fail.
        val incomingRoutes = mutableSetOf<Pair<String, CloudTournamentMatchSlot>>()

        for (match in matches) {
            listOf(
                match.winnerToMatchId to match.winnerToSlot,
                match.loserToMatchId to match.loserToSlot
            ).forEach { (targetId, targetSlot) ->
                if (targetId.isNullOrBlank() && targetSlot == null) return@forEach
                require(!targetId.isNullOrBlank() && targetSlot != null) {
                    "BRACKET ROUTE MUST INCLUDE MATCH AND SLOT"
                }
                require(targetId in idSet) { "BRACKET TARGET $targetId DOES NOT EXIST" }
                require(incomingRoutes.add(targetId to targetSlot)) {
                    "BRACKET TARGET $targetId $targetSlot HAS MORE THAN ONE SOURCE"
                }
            }
            // Reset fields are checked only when they are present, and any match other than the
            // championship that sets them fails.
            if (!match.resetToMatchId.isNullOrBlank()) {
                require(match.matchId == championshipId) {
                    "ONLY THE CHAMPIONSHIP MATCH MAY TRIGGER RESET"
                }
                require(match.resetToMatchId == resetId) {
                    "CHAMPIONSHIP RESET TARGET IS INVALID"
                }
                require(match.resetIfWinnerSlot != null) {
                    "CHAMPIONSHIP RESET REQUIRES A WINNER SLOT"
                }
            }
        }

        // Counts routes rather than matches, so the championship must be fed into exactly two
        // distinct slots.
        val championshipSources = incomingRoutes.count { it.first == championshipId }
        require(championshipSources == 2) {
            "CHAMPIONSHIP MUST RECEIVE WINNERS AND LOSERS BRACKET CHAMPIONS"
        }
    }
}
