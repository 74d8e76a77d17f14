/*
 * Stream phases; every phase except IDLE and ERROR holds the foreground, which
 * shouldHoldForeground checks alongside the engine state.
 */
package com.talnetor

enum class BilliardHutchStreamPhase {
    IDLE,
    PREPARING,
    CONNECTING,
    LIVE,
    RECONNECTING,
    STOPPING,
    ERROR;

    val holdsForeground: Boolean
        get() = this == PREPARING ||
            this == CONNECTING ||
            this == LIVE ||
            this == RECONNECTING ||
            this == STOPPING
}
