/*
 * Picks an encoder rotation in degrees from display or sensor input, keeping it within the
 * requested portrait or landscape family. initialRotation and nextRotation fall back to the
 * family's primary rotation when a value belongs to the other family.
 */
package com.talnetor

import android.view.Surface

object BilliardHutchStreamOrientation {
    const val PORTRAIT: Int = 0
    const val LANDSCAPE: Int = 270
    const val REVERSE_LANDSCAPE: Int = 90
    const val REVERSE_PORTRAIT: Int = 180

    fun primaryRotation(landscape: Boolean): Int =
        if (landscape) LANDSCAPE else PORTRAIT

    fun isLandscapeRotation(rotation: Int): Boolean =
        rotation == LANDSCAPE || rotation == REVERSE_LANDSCAPE

    fun rotationForDisplay(displayRotation: Int): Int = when (displayRotation) {
        Surface.ROTATION_90 -> LANDSCAPE
        Surface.ROTATION_180 -> REVERSE_PORTRAIT
        Surface.ROTATION_270 -> REVERSE_LANDSCAPE
        else -> PORTRAIT
    }

    /**
     * Rounds to the nearest quarter turn and wraps around, so 44 gives 0, 45 gives 90 and 315
     * gives 0; a negative reading gives null.
     */
    fun rotationForSensor(degrees: Int): Int? {
        if (degrees < 0) return null
        return ((degrees + 45) / 90 % 4) * 90
    }

    fun initialRotation(landscape: Boolean, displayRotation: Int): Int {
        val fromDisplay = rotationForDisplay(displayRotation)
        return if (isLandscapeRotation(fromDisplay) == landscape) {
            fromDisplay
        } else {
            primaryRotation(landscape)
        }
    }

    fun nextRotation(
        landscape: Boolean,
        current: Int,
        candidate: Int?,
    ): Int {
        val safeCurrent = if (isLandscapeRotation(current) == landscape) {
            current
        } else {
            primaryRotation(landscape)
        }
        // A null candidate, or one from the wrong family, keeps the current rotation.
        return candidate?.takeIf { isLandscapeRotation(it) == landscape }
            ?: safeCurrent
    }
}
