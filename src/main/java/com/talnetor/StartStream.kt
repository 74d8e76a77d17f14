/*
 * Runs the GO LIVE checks in a fixed order: permissions, then account, then match details. Each
 * failing check writes statusMessage and returns, so the user sees only the first missing
 * requirement. Once every check passes, the session client creates a session and its ingest URL
 * goes to the streaming engine. sessionStarting blocks a second start until the reply arrives. On
 * success the session is stored in both currentSession and the streaming session manager.
 */
package com.talnetor

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.MutableState

/**
 * GO LIVE: checks camera and microphone permission (asking for the first one missing), a
 * signed-in user with a confirmed e-mail (else the Account Setup panel opens through
 * [showAccount]) and the match details, then creates the live session at the back end and starts
 * the engine on the session's ingest server. A [trustedMatch] supplies the players, game, race,
 * table and its source/sourceId/matchId. Each start takes a new [startAttempt] number; a reply
 * that arrives after cancelStart (or another start) changed it is dropped.
 */
internal fun startStream(
    streamingEngine: StreamingEngine,
    cameraPermissionGranted: Boolean,
    onRequestCameraPermission: () -> Unit,
    microphonePermissionGranted: Boolean,
    onRequestMicrophonePermission: () -> Unit,
    matchReady: Boolean,
    sessionClient: BilliardHutchLiveSessionClient,
    trustedMatch: BilliardHutchLiveMatchLink?,
    sessionStarting: MutableState<Boolean>,
    sessionEnding: MutableState<Boolean>,
    signedIn: MutableState<Boolean>,
    status: MutableState<String>,
    statusMessage: MutableState<String>,
    showAccount: MutableState<Boolean>,
    accountCheckInProgress: MutableState<Boolean>,
    emailVerified: MutableState<Boolean>,
    orientation: MutableState<StreamOrientationChoice>,
    startAttempt: MutableState<Int>,
    playerOne: MutableState<String>,
    playerTwo: MutableState<String>,
    game: MutableState<String>,
    race: MutableState<String>,
    location: MutableState<String>,
    table: MutableState<String>,
    context: Context,
    audioMode: ProLiveAudioMode,
    currentSession: MutableState<BilliardHutchLiveSession?>,
    kind: String = "match"
) {
    // A start in progress, an end in progress or a running engine turns the call into a no-op, so
    // a double tap cannot create two sessions.
    if (sessionStarting.value || sessionEnding.value || streamingEngine.isStreaming) return
    if (!cameraPermissionGranted) {
        statusMessage.value = "Camera permission is required to go live."
        onRequestCameraPermission()
        return
    }
    if (!microphonePermissionGranted) {
        statusMessage.value = "Microphone permission is required to go live."
        onRequestMicrophonePermission()
        return
    }
    // An account check that is still running counts as not ready; the message separates only
    // signed-out from unconfirmed.
    if (!signedIn.value || !emailVerified.value || accountCheckInProgress.value) {
        statusMessage.value = if (signedIn.value) {
            "Confirm your email in Account Setup before using GO LIVE."
        } else {
            "Sign in to BilliardHutch before starting a direct stream."
        }
        showAccount.value = true
        return
    }
    if (!matchReady) {
        statusMessage.value = "Enter both players before going live."
        return
    }
    // A non-null linked value wins even if blank, except the venue, which falls back to the typed
    // location when blank. Typed values are trimmed, e.g. " Gus " becomes "Gus". A raceTo of 7
    // becomes "7".
    val request = BilliardHutchLiveSessionRequest(
        kind = kind,
        playerOne = trustedMatch?.playerOneName ?: playerOne.value.trim(),
        playerTwo = trustedMatch?.playerTwoName ?: playerTwo.value.trim(),
        game = trustedMatch?.game ?: game.value.trim(),
        race = trustedMatch?.raceTo?.toString() ?: race.value.trim(),
        location = trustedMatch?.venue?.takeIf { it.isNotBlank() } ?: location.value.trim(),
        table = trustedMatch?.tableName ?: table.value.trim(),
        source = trustedMatch?.source.orEmpty(),
        sourceId = trustedMatch?.sourceId.orEmpty(),
        matchId = trustedMatch?.matchId.orEmpty()
    )
    // The counter is bumped before the request so the callback can compare it. If startAttempt
    // goes from 3 to 4 before the reply to attempt 3 lands, that reply is ignored.
    val attempt = startAttempt.value + 1
    startAttempt.value = attempt
    sessionStarting.value = true
    status.value = "Creating live session..."
    statusMessage.value = ""
    sessionClient.createSession(request) { session, error ->
        // A cancelled or superseded start: the reply is dropped. A session it created stays in
        // the recovery record, and the next start or sign-in closes it.
        if (startAttempt.value != attempt) return@createSession
        sessionStarting.value = false
        // A null session means failure; the client's error text is shown, or a generic one when it
        // gave none.
        if (session == null) {
            status.value = "Offline"
            statusMessage.value = error ?: "Unable to create a BilliardHutch live session."
            return@createSession
        }
        currentSession.value = session
        BilliardHutchStreamingSessionManager.activeSession = session
        BilliardHutchAnalytics.liveSessionCreated(
            source = session.source,
            linkedMatch = trustedMatch != null,
            testMode = session.testMode
        )
        // Any choice other than LANDSCAPE is treated as portrait, both for the activity lock and
        // for the engine.
        val landscape = orientation.value == StreamOrientationChoice.LANDSCAPE
        (context as? Activity)?.requestedOrientation = if (landscape) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Set before startStream, so the chosen orientation is already in place when the stream
        // begins.
        streamingEngine.setStreamOrientation(landscape)
        // trimEnd drops trailing slashes so the join adds exactly one, e.g. "srv/app/" with key
        // "k" gives "srv/app/k".
        streamingEngine.startStream("${session.ingestServer.trimEnd('/')}/${session.streamKey}")
        // Outgoing audio starts muted; a LIGHT or HEAVY choice then lets that share through.
        if (audioMode.gain > 0f) streamingEngine.setOutgoingAudioGain(audioMode.gain)
        statusMessage.value = session.title.ifBlank { "Live session created." }
    }
}
