/*
 * Dispose result that runs the callback it was built with when Compose disposes the effect.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/**
 * Runs the given callback when Compose disposes the effect.
 */
internal class CloudTournamentOperationalMatchControlDirectoryDispose(
    private val onDisposeEffect: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onDisposeEffect()
}
