/*
 * Wraps a callback as a Compose DisposableEffectResult that runs it when the effect is disposed.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

internal inline fun composeDisposalToken(
    crossinline onDisposeEffect: () -> Unit
): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            onDisposeEffect()
        }
    }
