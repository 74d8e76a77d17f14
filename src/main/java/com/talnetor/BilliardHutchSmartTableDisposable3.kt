/*
 * Turns a cleanup callback into a Compose DisposableEffect result; every dispose call invokes that
 * callback once.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class BilliardHutchSmartTableDisposable3(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
