/*
 * A prize pool in cents plus one payout percentage per paid place, 1st place first.
 */
package com.talnetor

data class CloudTournamentPayoutInput(
    val prizePoolCents: Long,
    val percentages: List<Int>,
)
