/*
 * Possible payout readiness states; a creator payout profile defaults to NOT_STARTED.
 */
package com.talnetor

enum class CreatorPayoutReadiness {
    NOT_STARTED,
    ONBOARDING,
    UNDER_REVIEW,
    READY,
    RESTRICTED,
    SUSPENDED,
}
