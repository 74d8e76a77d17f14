/*
 * Holds the two bracket placement choices, cycles between them, and turns a locked roster into
 * seeded entrants. assignSeeds first checks that the roster is not empty and that every id is
 * unique. It then orders the entrants by their existing seeds or by a seeded shuffle, and
 * renumbers the seeds from 1.
 */
package com.talnetor

import kotlin.random.Random

object TournamentBracketPlacementContract {
    val options = listOf(
        TournamentBracketPlacementOption(
            TournamentBracketPlacementMode.RANDOM_DRAW,
            "Random Draw",
            "Shuffle the entire locked roster and assign new seeds before building the bracket."
        ),
        TournamentBracketPlacementOption(
            TournamentBracketPlacementMode.REGISTRATION_ORDER,
            "Registration Order",
            "Keep the order players were registered in as the bracket seed order."
        )
    )

    /**
     * Throws NoSuchElementException if the mode has no entry in options.
     */
    fun option(mode: TournamentBracketPlacementMode): TournamentBracketPlacementOption =
        options.first { it.mode == mode }

    fun next(mode: TournamentBracketPlacementMode): TournamentBracketPlacementMode {
        // The order wraps around, so RANDOM_DRAW (index 0) gives REGISTRATION_ORDER and index 1
        // gives (1+1)%2=0, back to RANDOM_DRAW. A mode missing from options is treated as index 0.
        val index = options.indexOfFirst { it.mode == mode }.takeIf { it >= 0 } ?: 0
        return options[(index + 1) % options.size].mode
    }

    fun assignSeeds(
        entrants: List<CloudTournamentEntrant>,
        mode: TournamentBracketPlacementMode,
        randomSeed: Long? = null
    ): List<CloudTournamentEntrant> {
        require(entrants.isNotEmpty()) { "TOURNAMENT ROSTER IS EMPTY" }
        require(entrants.map { it.entrantId }.distinct().size == entrants.size) { "EVERY ENTRANT MUST HAVE A UNIQUE ID" }
        val ordered = when (mode) {
            TournamentBracketPlacementMode.REGISTRATION_ORDER -> {
                require(entrants.all { it.seed != null }) { "EVERY ENTRANT MUST HAVE A REGISTRATION SEED" }
                // The sort is stable, so entrants with equal seeds keep their input order.
                entrants.sortedBy { it.seed }
            }
            // Sorting by id first makes the draw depend only on the seed, not on the input order.
            TournamentBracketPlacementMode.RANDOM_DRAW ->
                entrants.sortedBy { it.entrantId }.shuffled(Random(randomSeed ?: Random.nextLong()))
        }
        // Old seed values are discarded, so seeds 3, 7 and 9 become 1, 2 and 3.
        return ordered.mapIndexed { index, entrant -> entrant.copy(seed = index + 1) }
    }
}
