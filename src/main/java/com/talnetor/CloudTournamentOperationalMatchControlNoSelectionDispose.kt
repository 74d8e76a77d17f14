/*
 * Dispose result for effects that register nothing, so dispose has no work.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/**
 * For effects with nothing to clean up, so dispose does nothing.
 */
internal class CloudTournamentOperationalMatchControlNoSelectionDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
