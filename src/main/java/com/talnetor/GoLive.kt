package com.talnetor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.firebase.auth.FirebaseAuth

/**
 * The quick-stream form of [startStream]: the stream kind picks the session kind, the quick audio
 * mode maps to the same-named gain, e-mail confirmation is read from the signed-in user, and the
 * music guard starts afresh.
 */
internal fun goLive(
    streamingEngine: StreamingEngine,
    cameraPermissionGranted: Boolean,
    onRequestCameraPermission: () -> Unit,
    microphonePermissionGranted: Boolean,
    onRequestMicrophonePermission: () -> Unit,
    riskStabilizer: RiskStabilizer,
    sessionClient: BilliardHutchLiveSessionClient,
    linkedMatch: BilliardHutchLiveMatchLink?,
    sessionStarting: MutableState<Boolean>,
    sessionEnding: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    signedIn: MutableState<Boolean>,
    showAccount: MutableState<Boolean>,
    playerOne: MutableState<String>,
    playerTwo: MutableState<String>,
    orientation: MutableState<StreamOrientationChoice>,
    startAttempt: MutableState<Int>,
    streamStatus: MutableState<String>,
    streamKind: MutableState<QuickStreamKind>,
    game: MutableState<String>,
    race: MutableState<String>,
    location: MutableState<String>,
    table: MutableState<String>,
    context: Context,
    audioMode: QuickAudioMode,
    currentSession: MutableState<BilliardHutchLiveSession?>
) {
    riskStabilizer.reset()
    startStream(
        streamingEngine, cameraPermissionGranted, onRequestCameraPermission,
        microphonePermissionGranted, onRequestMicrophonePermission,
        linkedMatch != null || (playerOne.value.isNotBlank() && playerTwo.value.isNotBlank()),
        sessionClient, linkedMatch, sessionStarting, sessionEnding, signedIn, streamStatus,
        statusMessage, showAccount, mutableStateOf(false),
        mutableStateOf(FirebaseAuth.getInstance().currentUser?.isEmailVerified == true),
        orientation, startAttempt, playerOne, playerTwo, game, race, location, table, context,
        when (audioMode) {
            QuickAudioMode.OFF -> ProLiveAudioMode.MUTED
            QuickAudioMode.LIGHT -> ProLiveAudioMode.LIGHT
            QuickAudioMode.HEAVY -> ProLiveAudioMode.HEAVY
        },
        currentSession, streamKind.value.name.lowercase()
    )
}
