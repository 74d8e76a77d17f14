/*
 * Dispose result that invokes its non-null stop callback on each disposal.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class CloudLeagueCommandContentStopEffect(private val stop: () -> Unit) : DisposableEffectResult {
    override fun dispose() { stop() }
}
