/*
 * Fixed orientation presets whose three values the streaming engine reads together; LANDSCAPE
 * passes frames through unrotated.
 */
package com.talnetor

/**
 * The encoder always runs at 1280x720; [rotation] is what prepareVideo gets, so PORTRAIT turns the
 * frame a quarter and sends 720x1280. [statusName] and [outputDimensions] appear in the engine's
 * status text, e.g. "Live • 3500 kbps • 720x1280 portrait".
 */
enum class StreamVideoOrientation(
    val statusName: String,
    val rotation: Int,
    val outputDimensions: String
) {
    PORTRAIT("portrait", 90, "720x1280"),
    LANDSCAPE("landscape", 0, "1280x720")
}
