/*
 * Immutable record of one country's expected payout currency, rail, provider and approval flag.
 */
package com.talnetor

data class CreatorCountryPayoutProfile(
    val countryCode: String,
    val settlementCurrency: String,
    val payoutRail: CreatorPayoutRail,
    val providerCode: String,
    val requiresRegionalApproval: Boolean
)
