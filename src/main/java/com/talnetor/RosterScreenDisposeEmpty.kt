/*
 * Compose disposable-effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

private class RosterScreenDisposeEmpty : DisposableEffectResult {
    override fun dispose() = Unit
}
