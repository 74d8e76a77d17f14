/*
 * Audio modes, each pairing a display label with a float gain; MUTED uses zero gain.
 */
package com.talnetor

internal enum class ProLiveAudioMode(val label: String, val gain: Float) {
    MUTED("MUTED", 0f),
    LIGHT("LIGHT", 0.25f),
    HEAVY("HEAVY", 0.06f),
}
