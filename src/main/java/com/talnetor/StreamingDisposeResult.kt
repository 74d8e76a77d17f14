/*
 * Releases a streaming screen's resources when its Compose DisposableEffect ends, then restores
 * the screen orientation.
 */
package com.talnetor

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class StreamingDisposeResult(
    private val streamingCallbacks: BilliardHutchStreamingSessionManager.UiCallbacks,
    private val musicClassifier: MusicClassifier,
    private val context: Context,
) : DisposableEffectResult {
    /**
     * If context is not an Activity, the safe cast yields null and the orientation stays as it is.
     */
    override fun dispose() {
        // Runs before releaseIfIdle, so this screen's callbacks are already detached when the
        // manager checks whether it is idle.
        BilliardHutchStreamingSessionManager.detachUi(streamingCallbacks)
        BilliardHutchStreamingSessionManager.releaseIfIdle()
        musicClassifier.close()
        // Restore the default orientation when the screen goes away.
        (context as? Activity)?.let { activity ->
            activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
