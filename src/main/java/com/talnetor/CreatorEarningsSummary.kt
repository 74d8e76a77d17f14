/*
 * Carries one creator's earnings figures in one currency as Long amounts, with no arithmetic
 * between fields.
 */
package com.talnetor

data class CreatorEarningsSummary(
    val creatorPlayerId: String,
    val currency: String,
    val grossMinor: Long,
    val processorFeesMinor: Long,
    val platformFeesMinor: Long,
    val refundsMinor: Long,
    val disputedOrReversedMinor: Long,
    val availableNetMinor: Long
)
