/*
 * Holds one finishing place's share of a prize pool, as a percentage and in cents.
 */
package com.talnetor

data class CloudTournamentPayoutPlace(
    val place: Int,
    val percentage: Int,
    val amountCents: Long
)
