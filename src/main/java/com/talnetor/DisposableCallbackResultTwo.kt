package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/**
 * A [DisposableEffectResult] which runs a callback function when it's disposed.
 */
private class DisposableCallbackResultTwo(private val onDisposeEffect: () -> Unit) :
    DisposableEffectResult {
    /**
     * Each dispose call invokes the callback again, with nothing kept between calls.
     */
    override fun dispose() {
        onDisposeEffect()
    }
}
