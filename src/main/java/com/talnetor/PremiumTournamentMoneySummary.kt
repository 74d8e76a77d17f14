/*
 * Groups a tournament's projected money figures, each held as a Long count of cents so amounts
 * stay whole without floating-point rounding.
 */
package com.talnetor

data class PremiumTournamentMoneySummary(
    val playerPaysCents: Long,
    val projectedEntryPoolCents: Long,
    val projectedGreensTotalCents: Long,
    val projectedTournamentFeeTotalCents: Long,
    val sponsorAddedMoneyCents: Long,
    val addedMoneyCents: Long,
    val projectedPrizePoolCents: Long
)
