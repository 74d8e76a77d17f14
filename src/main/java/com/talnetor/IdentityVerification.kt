package com.talnetor

/** Outcome of an identity check. */
enum class IdentityVerification {
    /**
     * Declaration order sets ordinals and compareTo, so reordering these entries changes
     * comparisons.
     */
    VERIFIED,
    REVIEW_REQUIRED,
    UNVERIFIED
}
