/*
 * Lists five verification states: pending, three verified variants and score-only.
 */
package com.talnetor

enum class HutchMatchVerificationStatus {
    PENDING,
    VERIFIED_STREAMED,
    VERIFIED_PARTIAL,
    SCORE_ONLY,
    OPERATOR_VERIFIED
}
