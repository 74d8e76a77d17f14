/*
 * Lists three vision-based verification levels a match capsule can hold.
 */
package com.talnetor

enum class MatchCapsuleVerificationStatus {
    UNVERIFIED,
    VISION_REVIEWED,
    VISION_VERIFIED
}
