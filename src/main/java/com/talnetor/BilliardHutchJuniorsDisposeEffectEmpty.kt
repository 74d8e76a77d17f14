/*
 * Supplies a DisposableEffectResult whose dispose does nothing, for effects that need no cleanup.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

private class BilliardHutchJuniorsDisposeEffectEmpty : DisposableEffectResult {
    override fun dispose() = Unit
}
