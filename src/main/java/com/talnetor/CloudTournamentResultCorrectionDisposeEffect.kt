/*
 * Compose disposal result that runs the supplied callback once dispose is called.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class CloudTournamentResultCorrectionDisposeEffect(
    private val onDisposeEffect: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
