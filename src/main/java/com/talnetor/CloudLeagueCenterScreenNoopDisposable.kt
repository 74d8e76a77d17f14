/*
 * Dispose result that does nothing, for effects needing no cleanup.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class CloudLeagueCenterScreenNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
