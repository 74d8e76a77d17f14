/*
 * Wraps a callback so Compose runs it when the effect is disposed.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

private class CloudMyMatchOnDispose1(val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    override fun dispose() = onDisposeEffect()
}
