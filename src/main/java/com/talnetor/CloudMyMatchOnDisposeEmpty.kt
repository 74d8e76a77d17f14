/*
 * Provides a single shared DisposableEffectResult whose dispose does nothing.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

private object CloudMyMatchOnDisposeEmpty : DisposableEffectResult {
    override fun dispose() {}
}
