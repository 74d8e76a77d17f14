/*
 * Checks match verification input, rating profiles and integrity review signals, and returns an
 * upper-case error message for the first rule broken, or null when all rules pass. Each check is
 * one when chain, so the order of its branches decides which message is returned when several
 * rules fail at once.
 */
package com.talnetor

object HutchIntegrityContract {
    const val MAX_STREAM_URL_LENGTH = 2048
    const val MAX_RECORDING_REFERENCE_LENGTH = 512
    const val MAX_OPERATOR_NOTE_LENGTH = 1200
    const val MAX_EVIDENCE_EXPLANATION_LENGTH = 2000

    fun validateVerification(input: HutchMatchVerificationInput): String? {
        // A value of only whitespace does not count as a video reference; either the stream URL or
        // the recording reference is enough.
        val hasVideoReference = input.streamUrl.isNotBlank() || input.recordingReference.isNotBlank()
        return when {
            input.matchId.trim().isBlank() -> "MATCH ID IS REQUIRED"
            input.streamUrl.length > MAX_STREAM_URL_LENGTH -> "STREAM URL IS TOO LONG"
            input.recordingReference.length > MAX_RECORDING_REFERENCE_LENGTH -> "RECORDING REFERENCE IS TOO LONG"
            input.operatorNote.length > MAX_OPERATOR_NOTE_LENGTH -> "OPERATOR NOTE IS TOO LONG"
            // Both video-backed statuses need this reference, e.g. VERIFIED_PARTIAL with both
            // fields blank gets the partial message.
            input.status == HutchMatchVerificationStatus.VERIFIED_STREAMED && !hasVideoReference -> "VERIFIED STREAMED REQUIRES A STREAM OR RECORDING REFERENCE"
            input.status == HutchMatchVerificationStatus.VERIFIED_PARTIAL && !hasVideoReference -> "VERIFIED PARTIAL REQUIRES A STREAM OR RECORDING REFERENCE"
            // The note's length is measured after trimming, so "  ok  " counts as 2 characters and
            // is rejected.
            input.status == HutchMatchVerificationStatus.OPERATOR_VERIFIED && input.operatorNote.trim().length < 4 -> "OPERATOR VERIFIED REQUIRES AN OPERATOR NOTE"
            else -> null
        }
    }

    fun validateRatingProfile(profile: HutchRatingProfile): String? {
        // Null ratings are dropped, so a missing rating passes and only the ratings that are
        // present are checked for negatives.
        val ratings = listOfNotNull(
            profile.overallRating,
            profile.eightBallRating,
            profile.realEightBallRating,
            profile.nineBallRating,
            profile.tenBallRating,
            profile.onePocketRating,
            profile.straightPoolRating,
            profile.bankPoolRating
        )
        return when {
            profile.playerId.trim().isBlank() -> "PLAYER ID IS REQUIRED"
            ratings.any { it < 0 } -> "HUTCH RATINGS CANNOT BE NEGATIVE"
            // Both bounds are inclusive, so 0 and 100 are accepted.
            profile.confidencePercent !in 0..100 -> "RATING CONFIDENCE MUST BE 0 TO 100"
            profile.verifiedMatchPercent !in 0..100 -> "VERIFIED MATCH PERCENT MUST BE 0 TO 100"
            profile.verifiedMatchCount < 0 || profile.scoreOnlyMatchCount < 0 -> "MATCH COUNTS CANNOT BE NEGATIVE"
            else -> null
        }
    }

    fun validateReviewSignal(signal: HutchIntegrityReviewSignal): String? {
        return when {
            signal.playerId.trim().isBlank() -> "PLAYER ID IS REQUIRED"
            signal.reasonCode.trim().isBlank() -> "REVIEW REASON CODE IS REQUIRED"
            signal.explanation.trim().isBlank() -> "REVIEW EXPLANATION IS REQUIRED"
            // The length limit applies to the untrimmed explanation, so surrounding spaces count
            // toward it.
            signal.explanation.length > MAX_EVIDENCE_EXPLANATION_LENGTH -> "REVIEW EXPLANATION IS TOO LONG"
            // An empty list of match IDs passes.
            signal.supportingMatchIds.any { it.isBlank() } -> "SUPPORTING MATCH IDS CANNOT BE BLANK"
            // Any signal not flagged for human review is rejected.
            signal.requiresHumanReview.not() -> "HUTCH INTEGRITY SIGNALS MUST REQUIRE HUMAN REVIEW"
            else -> null
        }
    }
}
