/*
 * Two payout modes, percentage or fixed amount, with no data attached to either.
 */
package com.talnetor

enum class PremiumTournamentPayoutMode {
    PERCENTAGE,
    FIXED_AMOUNT
}
