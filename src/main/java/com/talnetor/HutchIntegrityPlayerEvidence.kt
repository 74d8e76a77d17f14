/*
 * Holds one player's match counts for each kind of evidence, plus rating and review details, and
 * works out evidence totals and percentages from those counts each time they are read.
 */
package com.talnetor

data class HutchIntegrityPlayerEvidence(
    val playerId: String,
    val displayName: String,
    val totalMatches: Int,
    val streamedMatches: Int,
    val partialStreamMatches: Int,
    val operatorVerifiedMatches: Int,
    val scoreOnlyMatches: Int,
    val pendingMatches: Int,
    val visionEvidenceMatches: Int,
    val hutchRating: Int?,
    val ratingConfidencePercent: Int?,
    val reviewLevel: HutchIntegrityReviewLevel?,
    val reviewExplanation: String?,
    val supportingMatchCount: Int
) {
    val videoEvidenceMatches: Int
        get() = streamedMatches + partialStreamMatches

    /**
     * Only operator-verified matches are added to the video matches here; score-only and pending
     * matches are never counted.
     */
    val verifiedEvidenceMatches: Int
        get() = streamedMatches + partialStreamMatches + operatorVerifiedMatches

    /**
     * Integer division truncates, e.g. 2 video matches out of 3 gives 66. Zero total matches gives
     * 0 instead of dividing by zero.
     */
    val streamCompliancePercent: Int
        get() = if (totalMatches == 0) 0 else (videoEvidenceMatches * 100) / totalMatches

    val evidenceCoveragePercent: Int
        get() = if (totalMatches == 0) 0 else (verifiedEvidenceMatches * 100) / totalMatches
}
