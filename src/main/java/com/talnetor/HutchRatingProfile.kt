/*
 * Holds a player's ratings as an immutable value: one overall rating, one per discipline, and
 * confidence and match-count figures.
 */
package com.talnetor

/**
 * Ratings default to null and the other figures to zero, so a profile built from only a player id
 * carries no ratings.
 */
data class HutchRatingProfile(
    val playerId: String,
    val overallRating: Int? = null,
    val eightBallRating: Int? = null,
    val realEightBallRating: Int? = null,
    val nineBallRating: Int? = null,
    val tenBallRating: Int? = null,
    val onePocketRating: Int? = null,
    val straightPoolRating: Int? = null,
    val bankPoolRating: Int? = null,
    val confidencePercent: Int = 0,
    val verifiedMatchPercent: Int = 0,
    val verifiedMatchCount: Int = 0,
    val scoreOnlyMatchCount: Int = 0
)
