/*
 * Verification tiers whose confidence weight rises from 0 to 3 in declaration order.
 */
package com.talnetor

enum class BilliardHutchVerificationTier(val confidenceWeight: Int) {
    SELF_REPORTED(0),
    OPPONENT_VERIFIED(1),
    DIRECTOR_CERTIFIED(2),
    VISION_VERIFIED(3),
}
