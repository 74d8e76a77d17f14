/*
 * Compose calls dispose when the panel's directory effect leaves or its uid key changes, which
 * stops the directory listener.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/**
 * Wraps a dispose lambda so it can be returned as a DisposableEffectResult.
 */
internal class BilliardHutchCloudPanelDirectoryDispose(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
