/*
 * Records one contribution's amounts in minor currency units and its status, and derives what the
 * creator nets after fees and refunds.
 */
package com.talnetor

data class CreatorContributionRecord(
    val contributionId: String,
    val creatorPlayerId: String,
    val streamId: String,
    val currency: String,
    val grossAmountMinor: Long,
    val processorFeeMinor: Long,
    val platformFeeMinor: Long = 0L,
    val refundedAmountMinor: Long = 0L,
    val status: CreatorContributionStatus,
    val providerPaymentRef: String,
    val createdAtMillis: Long,
    val hasDigitalPerk: Boolean = false
) {
    /**
     * The result is floored at zero: gross 1000, processor fee 50, platform fee 100 and refund 900
     * leave -50, which becomes 0.
     */
    val creatorNetMinor: Long get() = (grossAmountMinor - processorFeeMinor - platformFeeMinor - refundedAmountMinor).coerceAtLeast(0L)
}
