package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/**
 * Simple disposable wrapper for AudioMonitor.
 * Implements DisposableEffectResult to allow registration in DisposableEffect blocks.
 */
class AudioMonitorDisposable(
    private val audioMonitor: AudioMonitor
) : DisposableEffectResult {
    /**
     * Runs when the owning DisposableEffect leaves composition or its keys change.
     */
    override fun dispose() {
        audioMonitor.stop()
    }
}
