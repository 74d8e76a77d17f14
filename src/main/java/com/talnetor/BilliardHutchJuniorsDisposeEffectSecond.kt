/*
 * Wraps a cleanup lambda as a DisposableEffectResult, and dispose simply invokes it each time it
 * is called.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

private class BilliardHutchJuniorsDisposeEffectSecond(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
