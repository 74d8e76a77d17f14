package com.talnetor

/**
 * One table corner as a fraction of the camera view: x and y run 0..1 from the top-left.
 * A data class, so equal corners compare equal.
 */
data class HutchVisionPoint(
    val x: Float,
    val y: Float
)
