package com.talnetor

/**
 * Creator payout setup.
 */
data class CreatorPayoutProfile(
    val playerId: String,
    val countryCode: String,
    val settlementCurrency: String,
    val payoutRail: CreatorPayoutRail,
    val payoutProviderCode: String,
    val providerAccountRef: String? = null,
    val ageClass: CreatorAgeClass = CreatorAgeClass.ADULT,
    val guardianApproved: Boolean = false,
    val providerMinorPayoutSupported: Boolean = false,
    val readiness: CreatorPayoutReadiness = CreatorPayoutReadiness.NOT_STARTED,
)
