/*
 * Bridges a SurfaceView's lifecycle into Compose state and the streaming engine. Creation
 * publishes the view and bumps a revision counter, so observers see a change even when the same
 * view returns. Size changes forward only positive dimensions as the preview resolution.
 * Destruction clears readiness, releases the published view and stops the preview.
 */
package com.talnetor

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class PreviewSurfaceCallback(
    private val surfaceView: SurfaceView,
    private val cameraSurfaceView: MutableState<SurfaceView?>,
    private val surfaceRevision: MutableIntState,
    private val streamingEngine: StreamingEngine,
    private val previewReady: MutableState<Boolean>
) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        cameraSurfaceView.value = surfaceView
        surfaceRevision.intValue = surfaceRevision.intValue + 1
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        if (width > 0 && height > 0) {
            streamingEngine.updatePreviewResolution(width, height)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        previewReady.value = false

        // The identity check keeps a different SurfaceView, published since this one, from being
        // cleared.
        if (cameraSurfaceView.value === surfaceView) {
            cameraSurfaceView.value = null
        }

        streamingEngine.stopPreview()
    }
}
