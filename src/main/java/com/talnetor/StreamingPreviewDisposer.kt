/*
 * Compose effect cleanup that, on disposal, marks the preview not ready, clears the published
 * SurfaceView without checking which view it is, and stops the engine's preview.
 */
package com.talnetor

import android.view.SurfaceView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class StreamingPreviewDisposer(
    private val streamingEngine: StreamingEngine,
    private val previewReady: MutableState<Boolean>,
    private val cameraSurfaceView: MutableState<SurfaceView?>
) : DisposableEffectResult {

    override fun dispose() {
        previewReady.value = false
        cameraSurfaceView.value = null
        streamingEngine.stopPreview()
    }
}
