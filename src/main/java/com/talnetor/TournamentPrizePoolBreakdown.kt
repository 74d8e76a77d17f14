/*
 * Holds one computed prize-pool split in cents; feesConfigured is true when any entry fee, added
 * money or sponsor money is positive.
 */
package com.talnetor

data class TournamentPrizePoolBreakdown(
    val paidEntrants: Int,
    val entryFeeCents: Long,
    val entryPoolCents: Long,
    val addedMoneyCents: Long,
    val sponsorAddedMoneyCents: Long,
    val prizePoolCents: Long
) {
    val feesConfigured: Boolean
        get() = entryFeeCents > 0L || addedMoneyCents > 0L || sponsorAddedMoneyCents > 0L
}
