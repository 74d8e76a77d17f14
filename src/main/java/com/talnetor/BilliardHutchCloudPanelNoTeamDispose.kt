/*
 * Returned by the team effect while signed out, when no listener exists.
 */
package com.talnetor

import androidx.compose.runtime.DisposableEffectResult

/**
 * No-op dispose for effects that have nothing to release.
 */
internal class BilliardHutchCloudPanelNoTeamDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
