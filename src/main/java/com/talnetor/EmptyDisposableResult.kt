/*
 * Serves effects that have nothing to clean up when they are disposed.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/**
 * An empty [DisposableEffectResult].
 */
private class EmptyDisposableResult : DisposableEffectResult {
    override fun dispose() {}
}
