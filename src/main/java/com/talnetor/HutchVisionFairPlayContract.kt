/*
 * Rates how well vision evidence covers a match and flags unusual skill patterns against fixed
 * constant thresholds. verification turns coverage, calibration, event count and interruptions
 * into a confidence percent and a status. fairPlayReview turns a skill signal into a coloured
 * review level with a score. verifiedPathEligible and verifiedStreak summarise per-match statuses
 * across many matches. The object keeps no mutable state, so its methods can be called in any
 * order.
 */
package com.talnetor

object HutchVisionFairPlayContract {
    const val PARTIAL_CONFIDENCE_MIN = 45
    const val VERIFIED_CONFIDENCE_MIN = 85
    const val VERIFIED_STREAM_MIN_PERCENT = 90

    const val DEFAULT_VERIFIED_PATH_PERCENT = 70
    const val IMPROVING_TREND_MIN_PERCENT = 10
    const val IMPROVING_MATCH_MIN = 3

    fun verification(input: HutchVisionVerificationInput): HutchVisionVerificationResult {
        if (!input.identityComplete) {
            return HutchVisionVerificationResult(
                status = HutchVisionVerificationStatus.NOT_VERIFIED,
                confidencePercent = 0,
                streamedPercent = 0,
                reason = "MATCH IDENTITY REQUIRED"
            )
        }
        // Rejects zero or negative durations before they become the divisor for stream coverage.
        if (input.scheduledDurationMs <= 0L) {
            return HutchVisionVerificationResult(
                status = HutchVisionVerificationStatus.NOT_VERIFIED,
                confidencePercent = 0,
                streamedPercent = 0,
                reason = "MATCH DURATION REQUIRED"
            )
        }

        // Clamps streamed time into 0..scheduled before dividing, so coverage stays within 0..100;
        // e.g. 54 of 60 minutes gives 90.
        val streamCoverage = (
            input.streamedDurationMs.coerceAtLeast(0L)
                .coerceAtMost(input.scheduledDurationMs)
            * 100L / input.scheduledDurationMs
        ).toInt()
        val cameraCoverage = input.cameraCoveragePercent.coerceIn(0, 100)
        val calibrationScore = if (input.calibrationValid) 10 else 0
        // Gives one point per five events, capped at five: 12 events give 2, and 40 give 5.
        val eventScore = (input.visionEventCount.coerceAtLeast(0) / 5).coerceAtMost(5)
        val interruptionPenalty = input.unexplainedInterruptions.coerceAtLeast(0) * 8

        // Takes a weighted sum, truncates it, then clamps it; e.g. stream 90, camera 80,
        // calibrated, 25 events and one interruption give 54+20+10+5-8 = 81, which is PARTIAL.
        val confidence = (
            streamCoverage * 0.60
                + cameraCoverage * 0.25
                + calibrationScore
                + eventScore
                - interruptionPenalty
            ).toInt().coerceIn(0, 100)

        // Needs both thresholds, so stream 89 with full camera, calibration and events scores 93
        // but stays PARTIAL.
        val status = when {
            confidence >= VERIFIED_CONFIDENCE_MIN
                && streamCoverage >= VERIFIED_STREAM_MIN_PERCENT ->
                HutchVisionVerificationStatus.VISION_VERIFIED

            confidence >= PARTIAL_CONFIDENCE_MIN ->
                HutchVisionVerificationStatus.PARTIAL

            else ->
                HutchVisionVerificationStatus.NOT_VERIFIED
        }

        val reason = when (status) {
            HutchVisionVerificationStatus.VISION_VERIFIED ->
                "MATCH HAS STRONG VISION EVIDENCE"

            HutchVisionVerificationStatus.PARTIAL ->
                "MATCH HAS PARTIAL VISION EVIDENCE"

            HutchVisionVerificationStatus.NOT_VERIFIED ->
                "NOT ENOUGH VISION EVIDENCE"
        }

        return HutchVisionVerificationResult(
            status = status,
            confidencePercent = confidence,
            streamedPercent = streamCoverage,
            reason = reason
        )
    }

    fun fairPlayReview(signal: HutchVisionSkillSignal): HutchVisionFairPlayReview {
        // With fewer than eight historical matches the result is always GREEN with score 0, and
        // every pattern check is skipped.
        if (signal.historicalMatches < 8) {
            return HutchVisionFairPlayReview(
                level = HutchVisionReviewLevel.GREEN,
                reviewScore = 0,
                reason = "MORE HISTORY NEEDED BEFORE PATTERN REVIEW"
            )
        }

        // This uncapped total only gates the improvement exemption below; the score further down
        // weighs the same counts separately, with caps.
        val behaviorConcernCount =
            signal.unusualMisses.coerceAtLeast(0) +
                signal.unusualSpeedChanges.coerceAtLeast(0) +
                signal.unusualSafetyChoices.coerceAtLeast(0) +
                signal.repeatedLowEffortPatterns.coerceAtLeast(0)

        // The improvement path returns BLUE and ignores performanceDeviationPercent entirely,
        // provided there are at most two concerns.
        if (
            signal.verifiedImprovementMatches >= IMPROVING_MATCH_MIN &&
            signal.improvementTrendPercent >= IMPROVING_TREND_MIN_PERCENT &&
            behaviorConcernCount <= 2
        ) {
            return HutchVisionFairPlayReview(
                level = HutchVisionReviewLevel.BLUE,
                reviewScore = 0,
                reason = "VERIFIED IMPROVEMENT TREND — PLAYER PROGRESSING"
            )
        }

        // Deviation adds one point per 5%, up to 30. Each count is capped at 10 and weighted 3, 2,
        // 2 or 4, so the raw sum can reach 140 before clamping.
        var score = 0
        score += signal.performanceDeviationPercent.coerceAtLeast(0).div(5).coerceAtMost(30)
        score += signal.unusualMisses.coerceAtLeast(0).coerceAtMost(10) * 3
        score += signal.unusualSpeedChanges.coerceAtLeast(0).coerceAtMost(10) * 2
        score += signal.unusualSafetyChoices.coerceAtLeast(0).coerceAtMost(10) * 2
        score += signal.repeatedLowEffortPatterns.coerceAtLeast(0).coerceAtMost(10) * 4

        val anomalyScore = score.coerceIn(0, 100)

        // E.g. 50% deviation (10), 4 misses (12) and 2 low-effort patterns (8) score 30, which is
        // GREEN; 35 and 65 are the YELLOW and RED cut-offs.
        return when {
            anomalyScore >= 65 ->
                HutchVisionFairPlayReview(
                    level = HutchVisionReviewLevel.RED,
                    reviewScore = anomalyScore,
                    reason = "STRONG ANOMALY — OPERATOR REVIEW RECOMMENDED"
                )

            anomalyScore >= 35 ->
                HutchVisionFairPlayReview(
                    level = HutchVisionReviewLevel.YELLOW,
                    reviewScore = anomalyScore,
                    reason = "UNUSUAL PATTERN — REVIEW SUGGESTED"
                )

            else ->
                HutchVisionFairPlayReview(
                    level = HutchVisionReviewLevel.GREEN,
                    reviewScore = anomalyScore,
                    reason = "PERFORMANCE WITHIN EXPECTED RANGE"
                )
        }
    }

    fun verifiedPathEligible(
        totalQualifyingMatches: Int,
        visionVerifiedMatches: Int,
        requiredPercent: Int = DEFAULT_VERIFIED_PATH_PERCENT
    ): Boolean {
        // A zero or negative total returns false rather than dividing by zero.
        if (totalQualifyingMatches <= 0) return false
        // Clamping stops verified counts above the total from passing 100%. Integer division
        // truncates: 7 of 10 gives 70 and passes the default, while 13 of 19 gives 68 and fails.
        val safeVerified = visionVerifiedMatches.coerceIn(0, totalQualifyingMatches)
        val percent = safeVerified * 100 / totalQualifyingMatches
        return percent >= requiredPercent.coerceIn(0, 100)
    }

    fun verifiedStreak(statuses: List<HutchVisionVerificationStatus>): Int {
        var streak = 0
        // Walks from the end of the list and counts trailing VISION_VERIFIED entries; the return
        // inside the inline forEach exits verifiedStreak itself. E.g. [PARTIAL, VERIFIED,
        // VERIFIED] gives 2, and an empty list gives 0.
        statuses.asReversed().forEach { status ->
            if (status == HutchVisionVerificationStatus.VISION_VERIFIED) {
                streak++
            } else {
                return streak
            }
        }
        return streak
    }
}
