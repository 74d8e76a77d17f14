/*
 * Raw counters for stream-kit evaluation; evaluate clamps them, so negatives are tolerated.
 */
package com.talnetor

data class BilliardHutchStreamKitProgress(
    val totalRatedMatches: Int,
    val visionVerifiedMatches: Int,
    val currentVerifiedStreak: Int,
    val featuredSelections: Int = 0,
    val watchMinutes: Int = 0,
)
