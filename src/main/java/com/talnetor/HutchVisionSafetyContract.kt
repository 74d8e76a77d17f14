/*
 * Scores one safety attempt and checks a new attempt against the attempts already recorded before
 * it is added. score gives a 50-point base for any successful safety, adds bonuses for a blocked
 * path, the separation distance and the rails used, and caps the total at 100. It also flags low
 * or missing vision confidence for manual confirmation. validateAttempt returns the first rule the
 * attempt breaks as a message, or null if it breaks none.
 */
package com.talnetor

object HutchVisionSafetyContract {
    const val MAX_RAILS_USED = 8
    const val MAX_SEPARATION_INCHES = 120f
    const val MIN_AUTO_CONFIDENCE_PERCENT = 85

    fun score(attempt: HutchVisionSafetyAttempt): HutchVisionSafetyScore {
        val confidence = attempt.visionConfidencePercent
        // The flag is worked out before the success check, so a failed safety can still need
        // confirmation. A manual confirmation always clears it; otherwise a null confidence or one
        // below 85 sets it.
        val needsConfirmation = !attempt.manuallyConfirmed && (confidence == null || confidence < MIN_AUTO_CONFIDENCE_PERCENT)
        if (!attempt.successfulSafety) return HutchVisionSafetyScore(0, needsConfirmation, "NO SUCCESSFUL SAFETY")
        val blocked = when (attempt.pathState) {
            HutchVisionSafetyPathState.BLOCKED -> 25
            HutchVisionSafetyPathState.DIRECT -> 0
            HutchVisionSafetyPathState.UNKNOWN -> 0
        }
        val separation = when {
            attempt.separationInches == null -> 0
            attempt.separationInches >= 72f -> 20
            attempt.separationInches >= 48f -> 15
            attempt.separationInches >= 24f -> 10
            else -> 5
        }
        // Each rail adds 2 points, capped at 5: 2 rails give 4 points, and 3 or more rails give 5.
        val rails = (attempt.railsUsed * 2).coerceAtMost(5)
        // Example: a blocked path gives 25, 50 inches gives 15 and 3 rails give 5, for a total of
        // 95. The bonuses top out at 50+25+20+5, so the total only reaches the cap at the maximum.
        val points = (50 + blocked + separation + rails).coerceAtMost(100)
        return HutchVisionSafetyScore(
            points = points,
            requiresConfirmation = needsConfirmation,
            explanation = buildString {
                append("SUCCESS 50")
                if (blocked > 0) append(" + BLOCKED PATH $blocked")
                if (separation > 0) append(" + SEPARATION $separation")
                if (rails > 0) append(" + RAIL CONTROL $rails")
            }
        )
    }

    fun validateAttempt(existing: List<HutchVisionSafetyAttempt>, next: HutchVisionSafetyAttempt): String? {
        // Attempt numbers must run 1, 2, 3 with no gaps: with 2 existing attempts, the next must
        // be number 3.
        if (next.attemptNumber != existing.size + 1) return "SAFETY ATTEMPT NUMBER MUST BE CONTIGUOUS"
        if (next.attemptNumber !in 1..MAX_ATTEMPTS) return "TOO MANY SAFETY ATTEMPTS"
        if (next.railsUsed !in 0..MAX_RAILS_USED) return "RAILS USED IS OUT OF RANGE"
        if (next.separationInches != null && next.separationInches !in 0f..MAX_SEPARATION_INCHES) return "SAFETY SEPARATION IS OUT OF RANGE"
        if (next.visionConfidencePercent != null && next.visionConfidencePercent !in 0..100) return "VISION CONFIDENCE IS OUT OF RANGE"
        return null
    }

    const val MAX_ATTEMPTS = 100
}
