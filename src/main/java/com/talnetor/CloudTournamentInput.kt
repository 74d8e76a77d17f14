/*
 * Holds the values needed to set up a cloud tournament. All money is in whole cents as Long, fees
 * and added money default to zero, and payout settings default to none.
 */
package com.talnetor

data class CloudTournamentInput(
    val name: String,
    val venue: String,
    val city: String,
    val countryCode: String,
    val format: CloudTournamentFormat,
    val maxEntrants: Int,
    val tableCount: Int,
    val defaultRaceTo: Int,
    val entryFeeCents: Long = 0L,
    val greensFeeCents: Long = 0L,
    val tournamentFeeCents: Long = 0L,
    val addedMoneyCents: Long = 0L,
    val sponsorAddedMoneyCents: Long = 0L,
    val paidPlaces: Int = 0,
    val payoutMode: PremiumTournamentPayoutMode? = null,
    val payoutPercentages: List<Int> = emptyList(),
    val payoutFixedAmountsCents: List<Long> = emptyList(),
    val disciplineCode: String = "REAL8",
    val bracketPlacementMode: TournamentBracketPlacementMode = TournamentBracketPlacementMode.REGISTRATION_ORDER
)
