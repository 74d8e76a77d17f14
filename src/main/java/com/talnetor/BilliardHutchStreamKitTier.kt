/*
 * Stream-kit tiers, in ascending order of the thresholds that evaluate checks.
 */
package com.talnetor

enum class BilliardHutchStreamKitTier {
    NOT_STARTED,
    CAMERA_READY,
    STREAM_KIT_ELIGIBLE,
    KIT_EARNED,
    BROADCASTER,
    CREATOR_ELIGIBLE,
}
