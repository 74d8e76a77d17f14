/*
 * Wraps a callback as a Compose dispose result, calling it whenever dispose runs.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class CloudLeagueCenterScreenDisposeEffect(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    override fun dispose() { onDisposeEffect() }
}
