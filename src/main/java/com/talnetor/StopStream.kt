/*
 * Tears down local streaming state at once, even when there is no session. Only when a session
 * exists is the back end asked to end it, with sessionEnding blocking repeat calls meanwhile.
 * Success clears currentSession and the manager's active session; failure keeps both and shows the
 * error.
 */
package com.talnetor

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.MutableState

/**
 * STOP: stops the engine, resets the music guard and the level, unlocks the screen orientation
 * and ends the back-end session. The session is forgotten only once the back end confirms the end;
 * on failure its recovery record stays so it is closed later. The chosen [orientation] is kept for
 * the next start.
 */
@Suppress("UNUSED_PARAMETER")
internal fun stopStream(
    streamingEngine: StreamingEngine,
    context: Context,
    sessionClient: BilliardHutchLiveSessionClient,
    sessionEnding: MutableState<Boolean>,
    currentSession: MutableState<BilliardHutchLiveSession?>,
    riskStabilizer: RiskStabilizer,
    sessionStarting: MutableState<Boolean>,
    status: MutableState<String>,
    statusMessage: MutableState<String>,
    audioLevel: MutableState<Float>,
    orientation: MutableState<StreamOrientationChoice>
) {
    if (sessionEnding.value) return
    streamingEngine.stopStream()
    riskStabilizer.reset()
    audioLevel.value = 0f
    // Cleared here so an interrupted start no longer blocks the next GO LIVE check.
    sessionStarting.value = false
    (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    val session = currentSession.value ?: return
    sessionEnding.value = true
    statusMessage.value = "Ending live session..."
    sessionClient.endSession(session) { error ->
        sessionEnding.value = false
        if (error == null) {
            currentSession.value = null
            // Cleared only while the manager still holds this same session, so a newer session set
            // in the meantime is kept.
            if (BilliardHutchStreamingSessionManager.activeSession == session) {
                BilliardHutchStreamingSessionManager.activeSession = null
            }
            status.value = "Offline"
            statusMessage.value = "Live session ended."
        } else {
            statusMessage.value = error
        }
    }
}
