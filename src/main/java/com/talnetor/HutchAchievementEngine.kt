/*
 * Turns aggregate stats into achievements drawn from a fixed catalog of eleven entries. validate
 * reports the first negative count, and earned refuses stats that fail it. earned then keeps each
 * catalog entry whose rule in qualifies holds. bragScore and nextTargets both call earned again,
 * so each call recomputes from scratch and nothing is cached between calls.
 */
package com.talnetor

/**
 * Calculator for Hutch achievements.
 *
 * The engine only reads aggregate stats and derives achievements from them; it does not
 * modify the stats it is given.
 */
object HutchAchievementEngine {

    /**
     * Catalog order is the order of results from earned and nextTargets. A new enum constant must
     * be added here as well as in qualifies. If it is missing here, it can never be returned.
     */
    private val catalog: List<HutchAchievement> = listOf(
        HutchAchievement(
            HutchAchievementId.FIRST_VERIFIED_MATCH,
            "First Verified Match",
            "Complete your first verified streamed or operator-verified match.",
            bragPoints = 10
        ),
        HutchAchievement(
            HutchAchievementId.TEN_VERIFIED_MATCHES,
            "10 Verified Matches",
            "Build a ten-match verified competition history.",
            bragPoints = 25
        ),
        HutchAchievement(
            HutchAchievementId.TWENTY_FIVE_STREAM_STREAK,
            "25 Match Stream Streak",
            "Stream twenty-five verified matches in a row.",
            bragPoints = 75
        ),
        HutchAchievement(
            HutchAchievementId.BREAK_AND_RUN,
            "Break-and-Run",
            "Record a verified break-and-run.",
            bragPoints = 20
        ),
        HutchAchievement(
            HutchAchievementId.THREE_BREAK_AND_RUNS,
            "Three Break-and-Runs",
            "Record three verified break-and-runs.",
            bragPoints = 50
        ),
        HutchAchievement(
            HutchAchievementId.SAFETY_MASTER,
            "Safety Master",
            "Record twenty-five successful verified safeties.",
            bragPoints = 40
        ),
        HutchAchievement(
            HutchAchievementId.HILL_HILL_ICE,
            "Hill-Hill Ice",
            "Win a verified hill-hill match.",
            bragPoints = 30
        ),
        HutchAchievement(
            HutchAchievementId.REAL_EIGHT_BALL_FINISHER,
            "Real 8-Ball Finisher",
            "Record ten verified legal Real 8-Ball finishes.",
            bragPoints = 35
        ),
        HutchAchievement(
            HutchAchievementId.MULTI_DISCIPLINE_PLAYER,
            "Multi-Discipline Player",
            "Build verified history in at least three cue-sport disciplines.",
            bragPoints = 45
        ),
        HutchAchievement(
            HutchAchievementId.ONE_HUNDRED_VERIFIED_MATCHES,
            "100 Verified Matches",
            "Build a one-hundred-match verified competition history.",
            bragPoints = 150
        ),
        HutchAchievement(
            HutchAchievementId.CLEAN_COMPETITION,
            "Clean Competition",
            "Reach fifty verified matches with no upheld integrity violations.",
            bragPoints = 100
        )
    )

    /**
     * Checks run top to bottom and only the first failure is reported, so stats with
     * verifiedMatchCount -1 and streak -2 yield the match-count message. Null means valid. The
     * discipline set is not checked because its size cannot be negative.
     */
    fun validate(stats: HutchAchievementStats): String? = when {
        stats.verifiedMatchCount < 0 -> "VERIFIED MATCH COUNT CANNOT BE NEGATIVE"
        stats.currentVerifiedStreamStreak < 0 -> "STREAM STREAK CANNOT BE NEGATIVE"
        stats.breakAndRunCount < 0 -> "BREAK-AND-RUN COUNT CANNOT BE NEGATIVE"
        stats.successfulSafetyCount < 0 -> "SAFETY COUNT CANNOT BE NEGATIVE"
        stats.hillHillWinCount < 0 -> "HILL-HILL WIN COUNT CANNOT BE NEGATIVE"
        stats.realEightBallLegalFinishCount < 0 -> "REAL 8-BALL FINISH COUNT CANNOT BE NEGATIVE"
        stats.upheldIntegrityViolationCount < 0 -> "INTEGRITY VIOLATION COUNT CANNOT BE NEGATIVE"
        else -> null
    }

    /** Returns earned achievements in stable catalog order. */
    fun earned(stats: HutchAchievementStats): List<HutchAchievement> {
        // Throws IllegalArgumentException with a generic message; callers who need the specific
        // reason should call validate first.
        require(validate(stats) == null) { "INVALID HUTCH ACHIEVEMENT STATS" }
        return catalog.filter { qualifies(it.id, stats) }
    }

    /**
     * Example: 10 verified matches and 1 break-and-run, with every other count zero and no
     * disciplines, earns 10 + 25 + 20 = 55 points.
     */
    fun bragScore(stats: HutchAchievementStats): Int = earned(stats).sumOf { it.bragPoints }

    fun nextTargets(stats: HutchAchievementStats): List<HutchAchievement> {
        // Goes through earned, so invalid stats throw here too; when everything is earned the
        // result is an empty list.
        val earnedIds = earned(stats).map { it.id }.toSet()
        return catalog.filterNot { it.id in earnedIds }
    }

    /**
     * All thresholds are inclusive. Multi-discipline counts distinct set members. Clean
     * competition needs both conditions, so a single upheld violation blocks it at any match
     * count.
     */
    private fun qualifies(id: HutchAchievementId, stats: HutchAchievementStats): Boolean = when (id) {
        HutchAchievementId.FIRST_VERIFIED_MATCH -> stats.verifiedMatchCount >= 1
        HutchAchievementId.TEN_VERIFIED_MATCHES -> stats.verifiedMatchCount >= 10
        HutchAchievementId.TWENTY_FIVE_STREAM_STREAK -> stats.currentVerifiedStreamStreak >= 25
        HutchAchievementId.BREAK_AND_RUN -> stats.breakAndRunCount >= 1
        HutchAchievementId.THREE_BREAK_AND_RUNS -> stats.breakAndRunCount >= 3
        HutchAchievementId.SAFETY_MASTER -> stats.successfulSafetyCount >= 25
        HutchAchievementId.HILL_HILL_ICE -> stats.hillHillWinCount >= 1
        HutchAchievementId.REAL_EIGHT_BALL_FINISHER -> stats.realEightBallLegalFinishCount >= 10
        HutchAchievementId.MULTI_DISCIPLINE_PLAYER -> stats.disciplinesWithVerifiedMatch.size >= 3
        HutchAchievementId.ONE_HUNDRED_VERIFIED_MATCHES -> stats.verifiedMatchCount >= 100
        HutchAchievementId.CLEAN_COMPETITION -> {
            stats.verifiedMatchCount >= 50 && stats.upheldIntegrityViolationCount == 0
        }
    }
}
