/*
 * Checks cue-sport discipline rating inputs, turns match volume and verified-match rates into a
 * confidence percent, and builds rating records that are marked established once both thresholds
 * are met. build runs validate first and then confidencePercent, which validates again. Any
 * invalid input therefore throws IllegalArgumentException before a record is made.
 * profileSummaryRating combines built ratings, weighting each by its confidence.
 * real8PerformanceCredit stands apart and grades a single won match from its finish type and
 * recorded actions.
 */
package com.talnetor

object BilliardHutchRatingContract {
    const val MIN_RATING = 0
    const val MAX_RATING = 1000
    const val ESTABLISHED_MATCH_MIN = 20
    const val ESTABLISHED_CONFIDENCE_MIN = 70

    /**
     * Returns the first failed check as a message, or null when every check passes; the player ID
     * is checked before the discipline, so an input failing both reports the ID error.
     */
    fun validate(input: BilliardHutchDisciplineRatingInput): String? {
        val discipline = CueSportsCatalog.find(input.disciplineCode)?.code
        if (input.playerId.isBlank() || !input.playerId.startsWith("BHL-")) return "PERMANENT BHL PLAYER ID IS REQUIRED"
        if (discipline == null) return "UNKNOWN CUE-SPORT DISCIPLINE"
        if (input.rating !in MIN_RATING..MAX_RATING) return "BHR IS OUT OF RANGE"
        if (input.matchesPlayed < 0) return "MATCH COUNT CANNOT BE NEGATIVE"
        if (input.opponentVerifiedMatches < 0 || input.directorCertifiedMatches < 0 || input.visionVerifiedMatches < 0) {
            return "VERIFIED MATCH COUNTS CANNOT BE NEGATIVE"
        }
        if (input.opponentVerifiedMatches > input.matchesPlayed || input.directorCertifiedMatches > input.matchesPlayed || input.visionVerifiedMatches > input.matchesPlayed) {
            return "VERIFIED MATCH COUNTS CANNOT EXCEED MATCHES PLAYED"
        }
        return null
    }

    fun confidencePercent(input: BilliardHutchDisciplineRatingInput): Int {
        validate(input)?.let { throw IllegalArgumentException(it) }
        // Zero matches gives zero confidence and also keeps the rate divisions below from dividing
        // by zero.
        if (input.matchesPlayed == 0) return 0
        // Three points per match, capped at 70, so 24 or more matches all earn the full sample
        // score.
        val sampleScore = (input.matchesPlayed * 3).coerceAtMost(70)
        // Integer division truncates, e.g. 7 opponent-verified matches out of 20 gives 35.
        val opponentRate = input.opponentVerifiedMatches * 100 / input.matchesPlayed
        val directorRate = input.directorCertifiedMatches * 100 / input.matchesPlayed
        val visionRate = input.visionVerifiedMatches * 100 / input.matchesPlayed
        // Each verification rate adds at most 10 points. With 20 matches (sample 60) and every
        // match verified all three ways, the evidence score is 30 and the total is 90.
        val evidenceScore = (opponentRate * 10 / 100) + (directorRate * 10 / 100) + (visionRate * 10 / 100)
        return (sampleScore + evidenceScore).coerceIn(0, 100)
    }

    fun build(input: BilliardHutchDisciplineRatingInput): BilliardHutchDisciplineRating {
        validate(input)?.let { throw IllegalArgumentException(it) }
        // Stores the catalog's code rather than the raw input code.
        val discipline = CueSportsCatalog.find(input.disciplineCode)?.code
            ?: error("Validated discipline disappeared")
        val confidence = confidencePercent(input)
        // Established needs at least 20 matches and at least 70 confidence. Recent form is clamped
        // to the range -200 to 200.
        return BilliardHutchDisciplineRating(
            playerId = input.playerId,
            disciplineCode = discipline,
            rating = input.rating,
            confidencePercent = confidence,
            matchesPlayed = input.matchesPlayed,
            established = input.matchesPlayed >= ESTABLISHED_MATCH_MIN && confidence >= ESTABLISHED_CONFIDENCE_MIN,
            recentFormDelta = input.recentFormDelta.coerceIn(-200, 200)
        )
    }

    /**
     * Weighted profile summary. Provisional and uncertain ratings do not
     * pretend to be equal to established ratings.
     */
    fun profileSummaryRating(ratings: List<BilliardHutchDisciplineRating>): Int? {
        // Ratings with no matches or zero confidence are dropped, so they carry no weight.
        val usable = ratings.filter { it.matchesPlayed > 0 && it.confidencePercent > 0 }
        if (usable.isEmpty()) return null
        // Example: 600 at 80 confidence and 400 at 20 gives (48000 + 8000) / 100 = 560.
        val weighted = usable.sumOf { it.rating * it.confidencePercent }
        val weights = usable.sumOf { it.confidencePercent }
        if (weights <= 0) return null
        return (weighted / weights).coerceIn(MIN_RATING, MAX_RATING)
    }

    // Real-8 performance credit depends on the recorded finish type and
    // actions, not the winner boolean alone. Fouls reduce the credit.
    fun real8PerformanceCredit(input: Real8PerformanceInput): Real8PerformanceCredit {
        // Out-of-range counts are clamped rather than rejected; negatives become 0 and cleared
        // balls are capped at 8.
        val cleared = input.ballsCleared.coerceIn(0, 8)
        val innings = input.innings.coerceAtLeast(0)
        val fouls = input.fouls.coerceAtLeast(0)
        val ballInHand = input.ballInHandConversions.coerceAtLeast(0)
        // A lost match earns no credit, whatever its finish type.
        if (!input.wonMatch) {
            return Real8PerformanceCredit(false, false, 0, "MATCH NOT WON")
        }
        val basePercent = when (input.finishType) {
            Real8FinishType.RUNOUT_FINISH -> 100
            Real8FinishType.EARNED_FINISH -> 90
            Real8FinishType.DEFENSIVE_FINISH -> 85
            Real8FinishType.ADMINISTRATIVE_RESULT -> 0
        }
        // Only the first matching branch applies. A runout with 8 cleared, at most one inning and
        // no fouls gets +5, which is then capped to 100. Three fouls give -10 even with
        // ball-in-hand conversions.
        val adjustment = when {
            input.finishType == Real8FinishType.ADMINISTRATIVE_RESULT -> 0
            cleared >= 8 && innings <= 1 && fouls == 0 -> 5
            fouls >= 3 -> -10
            ballInHand >= 2 -> 2
            else -> 0
        }
        val percent = (basePercent + adjustment).coerceIn(0, 100)
        // An administrative win still counts as won, but it gives no finish credit and a 0
        // percent.
        val isFinishCredit = input.finishType != Real8FinishType.ADMINISTRATIVE_RESULT
        val label = when (input.finishType) {
            Real8FinishType.RUNOUT_FINISH -> "RUNOUT FINISH"
            Real8FinishType.EARNED_FINISH -> "PLAYER COMPLETED THE LEGAL FINISH"
            Real8FinishType.DEFENSIVE_FINISH -> "DEFENSE CREATED ADVANTAGE AND PLAYER COMPLETED THE FINISH"
            Real8FinishType.ADMINISTRATIVE_RESULT -> "STANDINGS RESULT ONLY — NO PERFORMANCE CREDIT"
        }
        return Real8PerformanceCredit(true, isFinishCredit, percent, label)
    }
}
