/*
 * Wraps a caller-supplied callback so that Compose runs it when this effect is disposed.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class CreatorNetworkScreenDisposeEffect(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
