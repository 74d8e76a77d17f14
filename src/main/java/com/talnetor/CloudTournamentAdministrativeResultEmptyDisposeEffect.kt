/*
 * Shared DisposableEffectResult for effects that need no cleanup on disposal.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

internal object CloudTournamentAdministrativeResultEmptyDisposeEffect :
    DisposableEffectResult {
    override fun dispose() = Unit
}
