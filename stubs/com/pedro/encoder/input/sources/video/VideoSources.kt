// Stand-in for RootEncoder's video sources (not served here): no camera; Camera2Source keeps a facing flag and a zoom inside that facing's range.
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.util.Range

abstract class VideoSource

class Camera2Source(context: Context) : VideoSource() {
    @Volatile
    private var frontFacing = false

    @Volatile
    private var zoomLevel = 1f

    /** The back camera zooms 1x-4x, the front camera 1x-2x. */
    val zoomRange: Range<Float>
        get() = if (frontFacing) FRONT_ZOOM_RANGE else BACK_ZOOM_RANGE

    /** Set values are clamped to [zoomRange]. */
    var zoom: Float
        get() = zoomLevel
        set(value) {
            require(!value.isNaN()) { "Zoom must be a number" }
            zoomLevel = zoomRange.clamp(value)
        }

    /** Toggles between the back and the front camera; the newly opened camera starts at 1x. */
    fun switchCamera() {
        frontFacing = !frontFacing
        zoomLevel = 1f
    }

    private companion object {
        /**
         * These ranges are fixed here. RootEncoder's Camera2Source reads the zoom range from the
         * characteristics of the opened camera.
         */
        val BACK_ZOOM_RANGE = Range(1f, 4f)
        val FRONT_ZOOM_RANGE = Range(1f, 2f)
    }
}
