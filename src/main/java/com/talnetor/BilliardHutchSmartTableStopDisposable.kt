/*
 * Compose disposal result that runs the given stop callback on dispose.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

private class BilliardHutchSmartTableStopDisposable(
    private val stop: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        stop()
    }
}
