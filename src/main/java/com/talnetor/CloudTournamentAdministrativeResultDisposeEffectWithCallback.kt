/*
 * Class form of a DisposableEffectResult that invokes the given callback on disposal.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

internal class CloudTournamentAdministrativeResultDisposeEffectWithCallback(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
