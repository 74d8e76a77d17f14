/*
 * Holds one review finding for a player, and requiresHumanReview defaults to true unless the
 * caller sets it.
 */
package com.talnetor

data class HutchIntegrityReviewSignal(
    val playerId: String,
    val level: HutchIntegrityReviewLevel,
    val reasonCode: String,
    val explanation: String,
    val supportingMatchIds: List<String>,
    val requiresHumanReview: Boolean = true
)
