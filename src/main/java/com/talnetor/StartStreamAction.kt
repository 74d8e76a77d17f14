/*
 * Bundles everything startStream needs into a single () -> Unit callback for the start control.
 * Permission results and match readiness are plain Booleans copied at construction, so they stay
 * fixed for this instance. The MutableState fields are shared holders, so startStream sees their
 * values at click time and its updates reach any other readers of the same states.
 */
package com.talnetor

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * A permission grant or a change in match readiness is not seen by an existing instance; the
 * action must be built again with the new values.
 */
internal class StartStreamAction(
    private val streamingEngine: StreamingEngine,
    private val cameraPermissionGranted: Boolean,
    private val onRequestCameraPermission: () -> Unit,
    private val microphonePermissionGranted: Boolean,
    private val onRequestMicrophonePermission: () -> Unit,
    private val matchReady: Boolean,
    private val sessionClient: BilliardHutchLiveSessionClient,
    private val trustedMatch: BilliardHutchLiveMatchLink?,
    private val sessionStarting: MutableState<Boolean>,
    private val sessionEnding: MutableState<Boolean>,
    private val signedIn: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val showAccount: MutableState<Boolean>,
    private val accountCheckInProgress: MutableState<Boolean>,
    private val emailVerified: MutableState<Boolean>,
    private val orientation: MutableState<StreamOrientationChoice>,
    private val startAttempt: MutableState<Int>,
    private val playerOne: MutableState<String>,
    private val playerTwo: MutableState<String>,
    private val game: MutableState<String>,
    private val race: MutableState<String>,
    private val location: MutableState<String>,
    private val table: MutableState<String>,
    private val context: Context,
    private val audioMode: ProLiveAudioMode,
    private val currentSession: MutableState<BilliardHutchLiveSession?>
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional and mirror the constructor order, so a reorder here or in
        // startStream's parameters can silently swap two states of the same type, such as
        // playerOne and playerTwo.
        startStream(
            streamingEngine, cameraPermissionGranted, onRequestCameraPermission,
            microphonePermissionGranted, onRequestMicrophonePermission, matchReady, sessionClient,
            trustedMatch, sessionStarting, sessionEnding, signedIn, status, statusMessage,
            showAccount, accountCheckInProgress, emailVerified, orientation, startAttempt,
            playerOne, playerTwo, game, race, location, table, context, audioMode, currentSession
        )
    }
}
