package com.talnetor

/**
 * Data class whose equality compares every field, including the free-text strings.
 */
internal data class IntegrityReviewCase(
    val playerLabel: String,
    val level: IntegrityLevel,
    val hutchRating: Int,
    val ratingChange: Int,
    val verifiedMatches: Int,
    val scoreOnlyMatches: Int,
    val streamCompliancePercent: Int,
    val confidencePercent: Int,
    val evidenceSummary: String,
    val recommendedAction: String,
    val appealStatus: String
)
