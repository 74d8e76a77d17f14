/*
 * Holds a review level together with an integer score and a text reason.
 */
package com.talnetor

data class HutchVisionFairPlayReview(
    val level: HutchVisionReviewLevel,
    val reviewScore: Int,
    val reason: String
)
