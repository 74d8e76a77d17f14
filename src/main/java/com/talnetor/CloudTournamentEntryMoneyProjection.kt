/*
 * Holds one tournament's entry money figures as a value: the paid entrant count and amounts in
 * whole cents.
 */
package com.talnetor

data class CloudTournamentEntryMoneyProjection(
    val paidEntrants: Int,
    val playerTotalCents: Long,
    val entryPoolCents: Long,
    val greensTotalCents: Long,
    val tournamentFeeTotalCents: Long,
    val addedMoneyCents: Long,
    val prizePoolCents: Long,
    val totalCollectedCents: Long
)
