/*
 * Scores one rack of play on a 0 to 1000 scale from its shot, safety, ball-in-hand and run counts.
 * validate reports the first broken count rule as a message, and score rejects any sample that
 * fails it. score then turns the counts into accuracy ratios, weights them into four clamped
 * sub-scores plus a discipline-specific result bonus, and sums and caps the total.
 */
package com.talnetor

import kotlin.math.roundToInt

object HutchRatingSimulationEngine {
    const val MIN_SCORE: Int = 0
    const val MAX_SCORE: Int = 1000

    /**
     * Checks run in order and only the first failure is returned; null means the sample is usable.
     * Each made or successful count must not exceed its attempts, which keeps every ratio used by
     * score between 0 and 1.
     */
    fun validate(sample: HutchRackPerformanceSample): String? {
        return when {
            sample.ballsLegallyPocketed < 0 -> "BALLS POCKETED CANNOT BE NEGATIVE"
            sample.shotAttempts < 0 ||
                sample.shotsMade < 0 -> "SHOT COUNTS CANNOT BE NEGATIVE"
            sample.shotsMade > sample.shotAttempts ->
                "SHOTS MADE CANNOT EXCEED ATTEMPTS"
            sample.longestRun < 0 -> "LONGEST RUN CANNOT BE NEGATIVE"
            sample.safetiesAttempted < 0 ||
                sample.safetiesSuccessful < 0 ->
                "SAFETY COUNTS CANNOT BE NEGATIVE"
            sample.safetiesSuccessful > sample.safetiesAttempted ->
                "SUCCESSFUL SAFETIES CANNOT EXCEED ATTEMPTS"
            sample.ballInHandOpportunities < 0 ||
                sample.ballInHandConversions < 0 ->
                "BALL-IN-HAND COUNTS CANNOT BE NEGATIVE"
            sample.ballInHandConversions > sample.ballInHandOpportunities ->
                "BALL-IN-HAND CONVERSIONS CANNOT EXCEED OPPORTUNITIES"
            sample.difficultShotsAttempted < 0 ||
                sample.difficultShotsMade < 0 ->
                "DIFFICULT SHOT COUNTS CANNOT BE NEGATIVE"
            sample.difficultShotsMade > sample.difficultShotsAttempted ->
                "DIFFICULT SHOTS MADE CANNOT EXCEED ATTEMPTS"
            sample.opponentBallsRemaining < 0 ->
                "OPPONENT BALLS REMAINING CANNOT BE NEGATIVE"
            else -> null
        }
    }

    fun score(sample: HutchRackPerformanceSample): HutchRackEvidenceScore {
        // Throws IllegalArgumentException for any sample validate rejects, so callers wanting a
        // readable message should call validate first.
        require(validate(sample) == null) {
            "INVALID HUTCH RATING SAMPLE"
        }

        val shotAccuracy = ratio(
            numerator = sample.shotsMade,
            denominator = sample.shotAttempts
        )
        val difficultAccuracy = ratio(
            numerator = sample.difficultShotsMade,
            denominator = sample.difficultShotsAttempted
        )
        val safetyAccuracy = ratio(
            numerator = sample.safetiesSuccessful,
            denominator = sample.safetiesAttempted
        )
        val ballInHandAccuracy = ratio(
            numerator = sample.ballInHandConversions,
            denominator = sample.ballInHandOpportunities
        )

        // Maximum is 440 when all three accuracies are 1.0; making two of three shots alone gives
        // 280 × 0.667 ≈ 186.7, which clamp rounds to 187.
        val executionScore = clamp(
            (280.0 * shotAccuracy) +
                (90.0 * difficultAccuracy) +
                (70.0 * ballInHandAccuracy)
        )
        // Runs beyond 10 and balls beyond 15 earn nothing extra: a run of 12 with 15 balls and a
        // break-and-run gives 220 + 120 + 80 = 420.
        val runScore = clamp(
            sample.longestRun.coerceAtMost(10) * 22.0 +
                sample.ballsLegallyPocketed.coerceAtMost(15) * 8.0 +
                if (sample.breakAndRun) 80.0 else 0.0
        )
        val defenseScore = clamp(120.0 * safetyAccuracy)
        val pressureScore = clamp(
            45.0 * difficultAccuracy +
                35.0 * ballInHandAccuracy +
                if (sample.legalGameBallFinish) 50.0 else 0.0
        )
        // Any discipline other than the two eight-ball kinds falls to genericResult.
        val resultScore = when (sample.discipline) {
            HutchRatingDiscipline.REAL_EIGHT_BALL -> realEightBallResult(sample)
            HutchRatingDiscipline.EIGHT_BALL -> standardEightBallResult(sample)
            else -> genericResult(sample)
        }
        // Each part is in range, but together they can pass the cap: perfect eight-ball play gives
        // 440 + 420 + 120 + 130 + 145 = 1255, reported as 1000.
        val total = executionScore +
            runScore +
            defenseScore +
            pressureScore +
            resultScore

        return HutchRackEvidenceScore(
            total = total.coerceIn(MIN_SCORE, MAX_SCORE),
            execution = executionScore,
            runControl = runScore,
            defense = defenseScore,
            pressure = pressureScore,
            result = resultScore,
            evidenceWeightPercent = if (sample.verifiedVideo) 100 else 55
        )
    }

    /**
     * Maximum 80, against 145 for standard eight-ball and 115 for the generic case, so a win
     * weighs much less here.
     */
    private fun realEightBallResult(sample: HutchRackPerformanceSample): Int {
        var value = 0
        if (sample.legalGameBallFinish) {
            value += 55
        }
        if (sample.wonGame) {
            value += 25
        }
        return value
    }

    private fun standardEightBallResult(sample: HutchRackPerformanceSample): Int {
        var value = 0
        if (sample.legalGameBallFinish) {
            value += 55
        }
        if (sample.wonGame) {
            value += 90
        }
        return value
    }

    private fun genericResult(sample: HutchRackPerformanceSample): Int {
        var value = 0
        if (sample.legalGameBallFinish) {
            value += 45
        }
        if (sample.wonGame) {
            value += 70
        }
        return value
    }

    private fun ratio(
        numerator: Int,
        denominator: Int
    ): Double {
        // No attempts yields 0.0 instead of dividing by zero, so an untried category scores as if
        // every attempt failed.
        if (denominator <= 0) {
            return 0.0
        }
        return numerator.toDouble() / denominator.toDouble()
    }

    private fun clamp(value: Double): Int {
        return value.roundToInt().coerceIn(MIN_SCORE, MAX_SCORE)
    }
}
