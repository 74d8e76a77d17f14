/*
 * Payout rails a creator payout profile can select through its payoutRail field.
 */
package com.talnetor

enum class CreatorPayoutRail {
    GLOBAL_MARKETPLACE,
    CHINA_REGIONAL_ADAPTER,
    MANUAL_REVIEW,
}
