package com.talnetor

/** Guardian consent state for protected junior accounts. */
enum class JuniorConsentStatus {
    /**
     * NOT_REQUIRED is declared first, so it has ordinal zero and sorts lowest.
     */
    NOT_REQUIRED,
    PENDING,
    APPROVED,
    REVOKED
}
