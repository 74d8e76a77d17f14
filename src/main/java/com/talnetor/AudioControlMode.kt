/*
 * Lists the audio modes, each with a display label and an optional gain.
 */
package com.talnetor

enum class AudioControlMode(
    val displayName: String,
    val gain: Float?
) {
    AUTO("AUTO", null),
    NORMAL("NORMAL", 1.0f),
    LIGHT_DUCK("LIGHT DUCKING", 0.25f),
    STRONG_DUCK("HEAVY DUCKING", 0.06f),
    /**
     * AUTO alone carries a null gain, so consumers must handle the missing value.
     */
    MUTE("MUTE", 0.0f)
}
