/*
 * A disposable-effect result whose disposal does nothing.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

class CloudTournamentOperatorRegistrationScreenEmptyDisposeEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
