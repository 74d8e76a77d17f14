/*
 * Holds the three eligibility states that can be assigned to a player.
 */
package com.talnetor

enum class PlayerEligibility {
    ELIGIBLE,
    REVIEW_REQUIRED,
    SUSPENDED,
}
