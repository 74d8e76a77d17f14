/*
 * Ends a Compose DisposableEffect by detaching the UI callbacks from the streaming session manager
 * and asking the manager to release itself if idle. It then returns screen orientation control to
 * the system.
 */
package com.talnetor

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult

class UiCallbacksDisposable(
    private val callbacks: BilliardHutchStreamingSessionManager.UiCallbacks,
    private val context: Context
) : DisposableEffectResult {
        override fun dispose() {
            BilliardHutchStreamingSessionManager.detachUi(callbacks)
            BilliardHutchStreamingSessionManager.releaseIfIdle()
            (context as? Activity)?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
