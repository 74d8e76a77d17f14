/*
 * Adapts a callback into a disposable-effect result, running that callback whenever dispose is
 * called.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class CloudTournamentOperatorRegistrationScreenFirstDisposeEffect(
    private val onDisposeEffect: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
