/*
 * Pairs a ranking position with the cue-sport performance it ranks.
 */
package com.talnetor

data class WorldRankingEntry(
    val rank: Int,
    val performance: CueSportPlayerPerformance
)
