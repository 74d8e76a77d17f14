package com.talnetor

/**
 * Result of a registration check, where nextSeed is null whenever registration is blocked.
 */
data class CloudTournamentRegistrationReadiness(
    val canRegister: Boolean,
    val nextSeed: Int?,
    val message: String,
)
