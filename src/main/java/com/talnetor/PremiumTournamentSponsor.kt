/*
 * Holds a sponsor's name, contribution in cents and placement, defaulting to EVENT.
 */
package com.talnetor

data class PremiumTournamentSponsor(
    val name: String,
    val contributionCents: Long = 0L,
    val placement: PremiumTournamentSponsorPlacement = PremiumTournamentSponsorPlacement.EVENT,
)
