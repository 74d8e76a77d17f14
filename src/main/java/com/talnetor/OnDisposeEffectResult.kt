/*
 * Adapts a plain callback to DisposableEffectResult, running it on dispose.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

private class OnDisposeEffectResult(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    override fun dispose() = onDisposeEffect()
}
