package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/**
 * Simple disposable wrapper for MusicClassifier.
 * Implements DisposableEffectResult to allow registration in DisposableEffect blocks.
 */
class MusicClassifierDisposable(
    private val musicClassifier: MusicClassifier
) : DisposableEffectResult {
    /**
     * Runs when the owning DisposableEffect leaves composition or its keys change.
     */
    override fun dispose() {
        musicClassifier.close()
    }
}
