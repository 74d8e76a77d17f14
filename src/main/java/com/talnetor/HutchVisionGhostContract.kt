/*
 * Validates ghost-practice settings and single rack entries, and folds a rack list into totals
 * with a 0–100 rating. validateRack reruns the config checks before its rack checks, so one call
 * covers both. summarize checks nothing itself and reads the racks exactly as given.
 */
package com.talnetor

object HutchVisionGhostContract {
    const val MIN_RACE_TO = 1
    const val MAX_RACE_TO = 25
    const val MIN_TABLE_FEET = 6
    const val MAX_TABLE_FEET = 12
    /**
     * Ball count per rack, used to bound ballsCleared and to scale the clearance score.
     */
    fun ballsInRack(discipline: HutchVisionGameDiscipline): Int =
        when (discipline) { HutchVisionGameDiscipline.EIGHT_BALL -> 15; HutchVisionGameDiscipline.NINE_BALL -> 9; HutchVisionGameDiscipline.TEN_BALL -> 10 }

    fun validateConfig(config: HutchVisionGhostConfig): String? = when {
        config.raceTo !in MIN_RACE_TO..MAX_RACE_TO -> "GHOST RACE IS OUT OF RANGE"
        config.tableFeet !in MIN_TABLE_FEET..MAX_TABLE_FEET -> "TABLE SIZE IS OUT OF RANGE"
        else -> null
    }

    fun validateRack(config: HutchVisionGhostConfig, existing: List<HutchVisionGhostRackResult>, next: HutchVisionGhostRackResult): String? {
        // A bad config fails first, and its message is returned before any rack rule runs.
        validateConfig(config)?.let { return it }
        val maxBalls = ballsInRack(config.discipline)
        // Numbering starts at 1 and tracks list size, so after two racks the next must be 3.
        if (next.rackNumber != existing.size + 1) return "GHOST RACK NUMBER MUST BE CONTIGUOUS"
        if (next.ballsCleared !in 0..maxBalls) return "BALLS CLEARED IS OUT OF RANGE"
        if (next.breakAndRun && !next.playerWonRack) return "BREAK AND RUN MUST WIN THE RACK"
        if (next.breakAndRun && next.ballsCleared != maxBalls) return "BREAK AND RUN MUST CLEAR THE RACK"
        return null
    }

    fun summarize(config: HutchVisionGhostConfig, racks: List<HutchVisionGhostRackResult>): HutchVisionGhostSummary {
        val maxBalls = ballsInRack(config.discipline)
        val won = racks.count { it.playerWonRack }
        val cleared = racks.sumOf { it.ballsCleared }
        val breakAndRuns = racks.count { it.breakAndRun }
        // Rating weights: up to 60 for racks won, 30 for balls cleared, 10 for break-and-runs
        val rackScore = if (racks.isEmpty()) 0 else won * 60 / racks.size
        // Each part is 0 for an empty list, avoiding division by zero, and integer division
        // truncates.
        val clearanceScore = if (racks.isEmpty()) 0 else cleared * 30 / (racks.size * maxBalls)
        val breakScore = if (racks.isEmpty()) 0 else (breakAndRuns * 10 / racks.size).coerceAtMost(10)
        // Example, 9-ball, 2 racks, 1 won, 13 balls, 1 break-and-run: 30 + 21 + 5 = 56.
        return HutchVisionGhostSummary(
            racksPlayed = racks.size,
            racksWon = won,
            racksLost = racks.size - won,
            totalBallsCleared = cleared,
            breakAndRuns = breakAndRuns,
            practiceRating = (rackScore + clearanceScore + breakScore).coerceIn(0, 100)
        )
    }
}
