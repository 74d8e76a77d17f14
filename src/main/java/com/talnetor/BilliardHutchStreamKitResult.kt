/*
 * Outcome of a stream-kit evaluation, where achievements can hold several entries beside the
 * single tier.
 */
package com.talnetor

data class BilliardHutchStreamKitResult(
    val tier: BilliardHutchStreamKitTier,
    val earnBackPercent: Int,
    val achievements: Set<BilliardHutchStreamAchievement>,
    val nextGoal: String,
    val verifiedRatePercent: Int,
)
