/*
 * Holds every setting of a premium tournament as one immutable value. Text fields start empty and
 * most other fields start null, so a setup can exist before all choices are made. Money amounts
 * are whole cents stored as Long.
 */
package com.talnetor

/**
 * As a data class it is changed through copy, which keeps all other fields as they were, and two
 * setups are equal only when all nineteen fields match.
 */
data class PremiumTournamentSetup(
    val tournamentName: String = "",
    val venue: String = "",
    val city: String = "",
    val countryCode: String = "",
    val disciplineCode: String? = null,
    val format: CloudTournamentFormat? = null,
    val bracketPlacementMode: TournamentBracketPlacementMode? = null,
    val maxEntrants: Int? = null,
    val tableCount: Int? = null,
    val raceTo: Int? = null,
    val entryFeeCents: Long? = null,
    val greensFeeCents: Long? = null,
    val tournamentFeeCents: Long? = null,
    val addedMoneyCents: Long? = null,
    val paidPlaces: Int? = null,
    val payoutMode: PremiumTournamentPayoutMode? = null,
    val payoutPercentages: List<Int> = emptyList(),
    val payoutFixedAmountsCents: List<Long> = emptyList(),
    val sponsors: List<PremiumTournamentSponsor> = emptyList()
)
