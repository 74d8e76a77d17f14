/*
 * Checks the settings and entrant list, then builds a double-elimination plan. If the field size
 * is already a power of two, it goes straight to CloudDoubleEliminationBracketGenerator. Otherwise
 * the field is padded with placeholder bye entrants on the seeds that are left over. The padded
 * field is then generated at full size and passed to CloudDoubleEliminationByeNormalizer along
 * with the real entrant count. isByeEntrantId recognizes those placeholders by their id prefix.
 */
package com.talnetor

object CloudFlexibleDoubleEliminationBracketGenerator {
    private const val BYE_PREFIX = "__BILLIARDHUTCH_BYE__"

    fun generate(
        entrants: List<CloudTournamentEntrant>,
        raceTo: Int,
        tableCount: Int
    ): CloudDoubleEliminationBracketPlan {
        require(raceTo in 1..100) { "RACE MUST BE BETWEEN 1 AND 100" }
        require(tableCount in 1..128) { "TABLES MUST BE BETWEEN 1 AND 128" }
        require(entrants.size in 4..4096) { "DOUBLE ELIMINATION REQUIRES 4-4096 ENTRANTS" }

        require(entrants.map { it.entrantId }.distinct().size == entrants.size) {
            "EVERY ENTRANT MUST HAVE A UNIQUE ID"
        }

        val seeds = entrants.map { requireNotNull(it.seed) { "EVERY ENTRANT MUST HAVE A SEED" } }
        require(seeds.distinct().size == entrants.size) {
            "EVERY ENTRANT MUST HAVE A UNIQUE SEED"
        }
        // Sorted seeds must equal 1..n exactly, so five entrants need seeds 1 through 5, which
        // lets the bye seeds start at n + 1.
        require(seeds.sorted() == (1..entrants.size).toList()) {
            "SEEDS MUST BE CONTIGUOUS FROM 1 TO ${entrants.size}"
        }

        val bracketSize = nextPowerOfTwo(entrants.size)
        if (bracketSize == entrants.size) {
            return CloudDoubleEliminationBracketGenerator.generate(
                entrants = entrants,
                raceTo = raceTo,
                tableCount = tableCount
            )
        }

        // Pad the field up to the next power of two with bye entrants.
        val paddedEntrants = buildList {
            addAll(entrants)
            // For 6 entrants bracketSize is 8, so byes are added with seeds 7 and 8.
            for (seed in entrants.size + 1..bracketSize) {
                add(
                    CloudTournamentEntrant(
                        entrantId = byeEntrantId(seed),
                        displayName = "",
                        playerId = null,
                        teamId = null,
                        seed = seed,
                        checkedIn = false
                    )
                )
            }
        }

        val fullPlan = CloudDoubleEliminationBracketGenerator.generate(
            entrants = paddedEntrants,
            raceTo = raceTo,
            tableCount = tableCount
        )
        // The normalizer gets the padded plan plus the real count, the only hint of which seeds
        // are byes besides their ids.
        return CloudDoubleEliminationByeNormalizer.normalize(
            fullPlan = fullPlan,
            realEntrantCount = entrants.size
        )
    }

    internal fun nextPowerOfTwo(value: Int): Int {
        require(value > 0) { "FIELD SIZE MUST BE POSITIVE" }
        var result = 1
        // Doubles until it reaches value, so 5 goes 1, 2, 4, 8 and returns 8, while an exact power
        // such as 8 returns itself.
        while (result < value) result = result shl 1
        return result
    }

    internal fun isByeEntrantId(value: String?): Boolean {
        // A null id gives false rather than throwing.
        return value?.startsWith(BYE_PREFIX) == true
    }

    private fun byeEntrantId(seed: Int): String {
        return BYE_PREFIX + seed
    }
}
