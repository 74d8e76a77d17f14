package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/**
 * Simple disposable wrapper for StreamingEngine.
 * Implements DisposableEffectResult to allow registration in DisposableEffect blocks.
 */
class StreamingEngineDisposable(
    private val streamingEngine: StreamingEngine
) : DisposableEffectResult {
    /**
     * Runs when the owning DisposableEffect leaves composition or its keys change.
     */
    override fun dispose() {
        streamingEngine.release()
    }
}
