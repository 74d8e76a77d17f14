/*
 * Lists seven stream achievement kinds as fixed enum constants.
 */
package com.talnetor

enum class BilliardHutchStreamAchievement {
    CAMERA_READY,
    STREAM_STARTER,
    KIT_EARNED,
    BROADCASTER,
    FEATURED_PLAYER,
    IRON_STREAM,
    CREATOR_ELIGIBLE
}
