/*
 * Compose disposable-effect result that runs the supplied callback when the effect is disposed.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

private class LaunchScreenDisposeWithCallbackB(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
