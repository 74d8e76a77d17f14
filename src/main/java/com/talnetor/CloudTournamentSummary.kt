/*
 * Holds a read-only summary of one cloud tournament: identity, location, format, status, entrant
 * and table limits, owner and director ids, and fee and payout settings.
 */
package com.talnetor

/**
 * Money fields are Long cents defaulting to zero; payout lists default empty, payoutMode to null,
 * and discipline and placement mode to fixed values.
 */
data class CloudTournamentSummary(
    val tournamentId: String,
    val name: String,
    val venue: String,
    val city: String,
    val countryCode: String,
    val format: CloudTournamentFormat,
    val status: CloudTournamentStatus,
    val maxEntrants: Int,
    val tableCount: Int,
    val defaultRaceTo: Int,
    val ownerUid: String,
    val directorUids: List<String>,
    val disciplineCode: String = "REAL8",
    val entryFeeCents: Long = 0L,
    val greensFeeCents: Long = 0L,
    val tournamentFeeCents: Long = 0L,
    val addedMoneyCents: Long = 0L,
    val sponsorAddedMoneyCents: Long = 0L,
    val paidPlaces: Int = 0,
    val payoutMode: PremiumTournamentPayoutMode? = null,
    val prizePoolCents: Long = 0L,
    val payoutPercentages: List<Int> = emptyList(),
    val payoutFixedAmountsCents: List<Long> = emptyList(),
    val bracketPlacementMode: TournamentBracketPlacementMode =
        TournamentBracketPlacementMode.REGISTRATION_ORDER,
)
