/*
 * These are the video orientations, each with a label for display.
 */
package com.talnetor

enum class StreamOrientationChoice(
    val displayName: String
) {
    PORTRAIT("Portrait"),
    LANDSCAPE("Landscape")
}
