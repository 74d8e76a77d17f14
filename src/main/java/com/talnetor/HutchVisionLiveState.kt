/*
 * Four connection states for a live stream; their declaration order fixes each constant's ordinal.
 */
package com.talnetor

enum class HutchVisionLiveState {
    OFFLINE,
    CONNECTING,
    LIVE,
    ENDED
}
