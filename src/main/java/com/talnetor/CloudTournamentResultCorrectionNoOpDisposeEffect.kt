package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/** No-op result for disposable effects that have no cleanup. */
class CloudTournamentResultCorrectionNoOpDisposeEffect : DisposableEffectResult {
    /**
     * Empty body: there is no cleanup to run on dispose.
     */
    override fun dispose() {}
}
