/*
 * Pairs one window's tallies with a broadcast completion percentage that may be null.
 */
package com.talnetor

data class HutchLabAnalyticsSummary(
    val windowDays: Int,
    val generatedAt: String,
    val counts: HutchLabAnalyticsCounts,
    val broadcastCompletionPercent: Double?
)
