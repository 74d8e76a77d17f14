/*
 * Packs every input of goLive into one no-argument function object, so a caller can pass the whole
 * go-live step around as a plain () -> Unit. Invoking it forwards each stored value unchanged to
 * goLive. Only two names change on the way: trustedLinkedMatch becomes linkedMatch and
 * selectedOrientation becomes orientation. Plain values are fixed when the object is built.
 * MutableState holders are shared with whoever created it, so goLive sees and changes their
 * contents as they stand at call time.
 */
package com.talnetor

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Both permission flags and audioMode are copied in as plain values. An instance built before a
 * permission was granted still passes false when invoked later, so build a fresh instance whenever
 * a grant or the audio mode changes.
 */
private class GoLiveAction(
    private val streamingEngine: StreamingEngine,
    private val cameraPermissionGranted: Boolean,
    private val onRequestCameraPermission: () -> Unit,
    private val microphonePermissionGranted: Boolean,
    private val onRequestMicrophonePermission: () -> Unit,
    private val riskStabilizer: RiskStabilizer,
    private val sessionClient: BilliardHutchLiveSessionClient,
    private val trustedLinkedMatch: BilliardHutchLiveMatchLink?,
    private val sessionStarting: MutableState<Boolean>,
    private val sessionEnding: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val signedIn: MutableState<Boolean>,
    private val showAccount: MutableState<Boolean>,
    private val playerOne: MutableState<String>,
    private val playerTwo: MutableState<String>,
    private val selectedOrientation: MutableState<StreamOrientationChoice>,
    private val startAttempt: MutableState<Int>,
    private val streamStatus: MutableState<String>,
    private val streamKind: MutableState<QuickStreamKind>,
    private val game: MutableState<String>,
    private val race: MutableState<String>,
    private val location: MutableState<String>,
    private val table: MutableState<String>,
    private val context: Context,
    private val audioMode: QuickAudioMode,
    private val currentSession: MutableState<BilliardHutchLiveSession?>,
) : () -> Unit {
    /**
     * Repeated calls hand goLive the same holders each time, so counters and flags such as
     * startAttempt and sessionStarting carry over between calls instead of resetting.
     */
    override fun invoke() {
        goLive(
            streamingEngine = streamingEngine,
            cameraPermissionGranted = cameraPermissionGranted,
            onRequestCameraPermission = onRequestCameraPermission,
            microphonePermissionGranted = microphonePermissionGranted,
            onRequestMicrophonePermission = onRequestMicrophonePermission,
            riskStabilizer = riskStabilizer,
            sessionClient = sessionClient,
            linkedMatch = trustedLinkedMatch,
            sessionStarting = sessionStarting,
            sessionEnding = sessionEnding,
            statusMessage = statusMessage,
            signedIn = signedIn,
            showAccount = showAccount,
            playerOne = playerOne,
            playerTwo = playerTwo,
            orientation = selectedOrientation,
            startAttempt = startAttempt,
            streamStatus = streamStatus,
            streamKind = streamKind,
            game = game,
            race = race,
            location = location,
            table = table,
            context = context,
            audioMode = audioMode,
            currentSession = currentSession,
        )
    }
}
