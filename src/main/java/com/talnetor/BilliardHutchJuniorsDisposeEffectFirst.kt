/*
 * Adapts a cleanup lambda to DisposableEffectResult, so the lambda runs each time dispose is
 * called.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

private class BilliardHutchJuniorsDisposeEffectFirst(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
