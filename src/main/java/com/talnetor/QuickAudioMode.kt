/*
 * Three preset audio modes, each pairing a display label with a gain multiplier.
 */
package com.talnetor

internal enum class QuickAudioMode(val label: String, val gain: Float) {
    OFF("OFF / MUTED", 0f),
    LIGHT("LIGHT 25%", 0.25f),
    HEAVY("HEAVY 6%", 0.06f),
}
