/*
 * Four money amounts in cents that the money contract validates and projects.
 */
package com.talnetor

data class CloudTournamentEntryMoneyInput(
    val entryFeeCents: Long,
    val greensFeeCents: Long,
    val tournamentFeeCents: Long,
    val addedMoneyCents: Long,
)
