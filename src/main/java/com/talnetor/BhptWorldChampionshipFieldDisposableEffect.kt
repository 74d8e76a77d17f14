/*
 * Wraps a callback as a Compose DisposableEffectResult whose dispose simply calls it.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

internal class BhptWorldChampionshipFieldDisposableEffect(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
