/*
 * Dispose result running an optional stop callback; when the callback is null, disposal does
 * nothing.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class CloudLeagueCommandContentNullableStopEffect(private val stop: (() -> Unit)?) : DisposableEffectResult {
    override fun dispose() { stop?.invoke() }
}
