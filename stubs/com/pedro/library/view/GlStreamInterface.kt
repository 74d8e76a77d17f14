// Stand-in for RootEncoder's GlStreamInterface (not served here): no OpenGL; keeps the filter list and the orientation and preview settings it is given.
package com.pedro.library.view

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import java.util.concurrent.CopyOnWriteArrayList

class GlStreamInterface internal constructor() {
    /**
     * Filters are only listed here. RootEncoder draws each added filter over the camera frames.
     */
    private val filters = CopyOnWriteArrayList<BaseFilterRender>()

    @Volatile
    private var autoHandleOrientation = true

    @Volatile
    private var cameraOrientation = 0

    @Volatile
    private var portrait = false

    @Volatile
    private var previewWidth = 0

    @Volatile
    private var previewHeight = 0

    fun addFilter(filterRender: BaseFilterRender) {
        filters.add(filterRender)
    }

    /** Removing a filter that was never added does nothing. */
    fun removeFilter(filterRender: BaseFilterRender) {
        filters.remove(filterRender)
    }

    fun setAutoHandleOrientation(enabled: Boolean) {
        autoHandleOrientation = enabled
    }

    fun setCameraOrientation(orientation: Int) {
        cameraOrientation = orientation
    }

    fun setIsPortrait(isPortrait: Boolean) {
        portrait = isPortrait
    }

    fun setPreviewResolution(width: Int, height: Int) {
        require(width > 0 && height > 0) { "Preview resolution must be positive: ${width}x$height" }
        previewWidth = width
        previewHeight = height
    }
}
