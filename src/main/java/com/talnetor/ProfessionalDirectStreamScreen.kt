/*
 * Collects match details for a quick stream, then starts or stops a live broadcast through shared
 * manager objects. The engine, last status and active session are read from
 * BilliardHutchStreamingSessionManager when the screen is composed. UI callbacks attached for the
 * screen's lifetime then keep status and audio level current, so returning to the screen shows a
 * stream that kept running. A Firebase auth listener keeps the sign-in and email-verification
 * flags current. The start action combines those flags with the camera and microphone permissions.
 * The start, stop and cancel actions share the same MutableState holders, which is how their
 * progress flags, status text and session reach the buttons below.
 */
package com.talnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.talnetor.ui.theme.BhColors

/**
 * QUICK STREAM: fill the match (or take it from [initialMatchLink]), choose the orientation and go
 * live to a BilliardHutch live session. The engine and the running session belong to
 * [BilliardHutchStreamingSessionManager], so leaving the screen does not end the stream.
 */
@Composable
fun ProfessionalDirectStreamScreen(
    microphonePermissionGranted: Boolean,
    cameraPermissionGranted: Boolean,
    onRequestMicrophonePermission: () -> Unit,
    onRequestCameraPermission: () -> Unit,
    onOpenAdvancedStudio: () -> Unit,
    initialMatchLink: BilliardHutchLiveMatchLink?
) {
    val context = LocalContext.current
    val auth = remember { FirebaseAuth.getInstance() }
    val streamingEngine = remember { BilliardHutchStreamingSessionManager.engine(context) }
    val sessionClient = remember { BilliardHutchLiveSessionClient(auth) }
    val riskStabilizer = remember { RiskStabilizer() }

    val sessionStarting = remember { mutableStateOf(false) }
    val sessionEnding = remember { mutableStateOf(false) }
    // Both flags are seeded from the current user, and the auth listener updates them afterwards.
    val signedIn = remember { mutableStateOf(auth.currentUser != null) }
    val emailVerified = remember { mutableStateOf(auth.currentUser?.isEmailVerified == true) }
    val accountCheckInProgress = remember { mutableStateOf(false) }
    val showAccount = remember { mutableStateOf(false) }
    val verificationMessage = remember { mutableStateOf("") }
    val verificationSending = remember { mutableStateOf(false) }
    // Seeded from the manager, so the last known status and any running session show as soon as
    // the screen is entered again.
    val status = remember { mutableStateOf(BilliardHutchStreamingSessionManager.lastStatus) }
    val statusMessage = remember { mutableStateOf("") }
    val audioLevel = remember { mutableStateOf(0f) }
    val startAttempt = remember { mutableStateOf(0) }
    val currentSession = remember { mutableStateOf(BilliardHutchStreamingSessionManager.activeSession) }
    // Starts at the engine's current orientation. orientationChosen starts true only while already
    // streaming, so a new stream needs an explicit choice before GO LIVE is enabled.
    val orientation = remember { mutableStateOf(if (streamingEngine.isLandscapeStream) StreamOrientationChoice.LANDSCAPE else StreamOrientationChoice.PORTRAIT) }
    var orientationChosen by remember { mutableStateOf(streamingEngine.isStreaming) }
    // Plain remembered state, so each entry to the screen starts MUTED.
    var audioMode by remember { mutableStateOf(ProLiveAudioMode.MUTED) }

    // Keyed on initialMatchLink: a new link resets all six fields to its values, and a null link
    // resets them to empty text.
    val playerOne = remember(initialMatchLink) { mutableStateOf(initialMatchLink?.playerOneName.orEmpty()) }
    val playerTwo = remember(initialMatchLink) { mutableStateOf(initialMatchLink?.playerTwoName.orEmpty()) }
    val game = remember(initialMatchLink) { mutableStateOf(initialMatchLink?.game.orEmpty()) }
    // raceTo is turned into text; with no link the field starts blank.
    val race = remember(initialMatchLink) { mutableStateOf(initialMatchLink?.raceTo?.toString().orEmpty()) }
    val location = remember(initialMatchLink) { mutableStateOf(initialMatchLink?.venue.orEmpty()) }
    val table = remember(initialMatchLink) { mutableStateOf(initialMatchLink?.tableName.orEmpty()) }

    // The listener is registered once per auth instance. The returned object is the effect's
    // dispose result, built from the same auth and listener.
    DisposableEffect(auth) {
        val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            signedIn.value = firebaseAuth.currentUser != null
            emailVerified.value = firebaseAuth.currentUser?.isEmailVerified == true
        }
        auth.addAuthStateListener(listener)
        AuthListenerDisposable(auth, listener)
    }
    // The callbacks write engine status and microphone level into this screen's state. The manager
    // holds them, and the dispose result is built from the same callbacks.
    DisposableEffect(streamingEngine) {
        val callbacks = BilliardHutchStreamingSessionManager.UiCallbacks(
            onStatusChanged = { status.value = it },
            onAudioLevelChanged = { audioLevel.value = it }
        )
        BilliardHutchStreamingSessionManager.attachUi(callbacks)
        UiCallbacksDisposable(callbacks, context)
    }

    // Counts as live if either the manager holds a session or the engine reports streaming, so a
    // running engine alone is enough.
    val live = currentSession.value != null || streamingEngine.isStreaming
    // The readiness flag passed here is true for a linked match, and otherwise only when both
    // player names are non-blank; game, race, location and table may be empty. The actions are
    // rebuilt on every recomposition, so they capture the current audio mode and permission
    // values.
    val startAction = StartStreamAction(
        streamingEngine, cameraPermissionGranted, onRequestCameraPermission,
        microphonePermissionGranted, onRequestMicrophonePermission,
        initialMatchLink != null || (playerOne.value.isNotBlank() && playerTwo.value.isNotBlank()),
        sessionClient, initialMatchLink, sessionStarting, sessionEnding, signedIn, status, statusMessage,
        showAccount, accountCheckInProgress, emailVerified, orientation, startAttempt,
        playerOne, playerTwo, game, race, location, table, context, audioMode, currentSession
    )
    val stopAction = StopStreamAction(
        streamingEngine, context, sessionClient, sessionEnding, currentSession, riskStabilizer,
        sessionStarting, status, statusMessage, audioLevel, orientation
    )
    val cancelAction = CancelStartAction(sessionStarting, startAttempt, status, statusMessage)
    val sendVerification = SendVerificationFromAccountSetupAction(auth, verificationMessage, showAccount, verificationSending)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("DIRECT STREAM", color = BhColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)
        if (initialMatchLink != null) {
            StreamPanel {
                Text("LINKED MATCH", color = BhColors.gold, fontSize = 12.sp, fontWeight = FontWeight.Black)
                Text("${initialMatchLink.playerOneName} vs ${initialMatchLink.playerTwoName}", color = BhColors.textPrimary, fontWeight = FontWeight.Bold)
                Text(
                    listOf(initialMatchLink.game, "Race to ${initialMatchLink.raceTo}", initialMatchLink.tableName, initialMatchLink.roundLabel)
                        .filter { it.isNotBlank() }.joinToString(" • "),
                    color = BhColors.textMuted, fontSize = 12.sp
                )
            }
        }
        // Fields lock while a start is in progress or the stream is live. The match fields also
        // lock when a link supplies them, but Location stays editable with a linked match.
        val editable = initialMatchLink == null && !live && !sessionStarting.value
        StreamField("Player one", playerOne, editable)
        StreamField("Player two", playerTwo, editable)
        StreamField("Game", game, editable)
        StreamField("Race", race, editable)
        StreamField("Location", location, !live && !sessionStarting.value)
        StreamField("Table", table, editable)

        Text(
            if (orientationChosen) "${orientation.value.displayName.uppercase()} SELECTED" else "Choose Portrait or Landscape.",
            color = if (orientationChosen) BhColors.success else BhColors.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StreamOrientationChoice.entries.forEach { choice ->
                OutlinedButton(
                    onClick = { orientation.value = choice; orientationChosen = true },
                    enabled = !live && !sessionStarting.value,
                    modifier = Modifier.weight(1f)
                ) { Text(if (orientationChosen && orientation.value == choice) "✓ ${choice.displayName.uppercase()}" else choice.displayName.uppercase()) }
            }
        }
        Text("OUTGOING AUDIO: ${audioMode.label}", color = BhColors.textMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While streaming, the gain is applied at once. Otherwise the mode only waits in
            // audioMode, which the start action receives on the next recomposition.
            ProLiveAudioMode.entries.forEach { mode ->
                TextButton(onClick = {
                    audioMode = mode
                    if (streamingEngine.isStreaming) streamingEngine.setOutgoingAudioGain(mode.gain)
                }) { Text(mode.label) }
            }
        }

        when {
            // Order matters here. A start in progress shows CANCEL even if the engine already
            // reports live, a live stream shows STOP, and GO LIVE needs an orientation choice and
            // no stop in progress.
            sessionStarting.value -> Button(onClick = cancelAction, modifier = Modifier.fillMaxWidth()) { Text("CANCEL START") }
            live -> Button(onClick = stopAction, enabled = !sessionEnding.value, modifier = Modifier.fillMaxWidth()) { Text("STOP STREAM") }
            else -> Button(onClick = startAction, enabled = orientationChosen && !sessionEnding.value, modifier = Modifier.fillMaxWidth()) { Text("GO LIVE") }
        }
        Text(status.value, color = BhColors.textPrimary, fontWeight = FontWeight.Bold)
        if (statusMessage.value.isNotBlank()) Text(statusMessage.value, color = BhColors.textMuted, fontSize = 13.sp)
        // The level is scaled and truncated, so 0.456 shows as 45%.
        if (live) Text("MIC LEVEL ${(audioLevel.value * 100).toInt()}%", color = BhColors.textMuted, fontSize = 12.sp)
        // The watch link appears only when the session has a non-blank URL.
        currentSession.value?.watchUrl?.takeIf { it.isNotBlank() }?.let { Text("WATCH: $it", color = BhColors.textMuted, fontSize = 12.sp) }

        if (showAccount.value) {
            StreamPanel {
                Text("ACCOUNT SETUP", color = BhColors.gold, fontSize = 14.sp, fontWeight = FontWeight.Black)
                // A signed-out user is checked first, so the confirmed or confirm-email lines
                // appear only when someone is signed in.
                Text(
                    when {
                        !signedIn.value -> "Sign in to BilliardHutch to go live."
                        emailVerified.value -> "Email confirmed. You can go live."
                        else -> "Confirm your email (${auth.currentUser?.email.orEmpty()}) to go live."
                    },
                    color = BhColors.textPrimary, fontSize = 13.sp
                )
                if (verificationMessage.value.isNotBlank()) Text(verificationMessage.value, color = BhColors.textMuted, fontSize = 12.sp)
                // Send and refresh appear only for a signed-in user whose email is not yet
                // confirmed.
                if (signedIn.value && !emailVerified.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = sendVerification, enabled = !verificationSending.value) { Text("SEND VERIFICATION") }
                        OutlinedButton(
                            onClick = { refreshVerification(auth, accountCheckInProgress, emailVerified, showAccount, verificationMessage) },
                            enabled = !accountCheckInProgress.value
                        ) { Text("REFRESH") }
                    }
                }
                // Closing only hides the panel; the sign-in and verification flags stay as they
                // are.
                TextButton(onClick = { showAccount.value = false }) { Text("CLOSE") }
            }
        }
        // The advanced studio is blocked while a stream is live or starting.
        OutlinedButton(onClick = onOpenAdvancedStudio, enabled = !live && !sessionStarting.value, modifier = Modifier.fillMaxWidth()) {
            Text("ADVANCED STREAM STUDIO")
        }
    }
}

/** Reloads the user so a link confirmed meanwhile counts; closes the panel once confirmed. */
private fun refreshVerification(
    auth: FirebaseAuth,
    accountCheckInProgress: MutableState<Boolean>,
    emailVerified: MutableState<Boolean>,
    showAccount: MutableState<Boolean>,
    verificationMessage: MutableState<String>
) {
    // With no signed-in user nothing happens, and the progress flag is left unchanged.
    val user = auth.currentUser ?: return
    accountCheckInProgress.value = true
    // reload runs asynchronously. When it completes, the flag is re-read from auth.currentUser
    // rather than the captured user. A confirmed email closes the panel. Otherwise a successful
    // reload reports "not confirmed yet", and a failed one shows the exception message, which may
    // be empty.
    user.reload().addOnCompleteListener { task ->
        accountCheckInProgress.value = false
        emailVerified.value = auth.currentUser?.isEmailVerified == true
        if (emailVerified.value) showAccount.value = false
        else verificationMessage.value = if (task.isSuccessful) "Email is not confirmed yet." else task.exception?.message.orEmpty()
    }
}

@Composable
private fun StreamField(label: String, state: MutableState<String>, enabled: Boolean) {
    // Writes the raw text into state that the start action reads. Input is single-line and cannot
    // be edited while disabled.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun StreamPanel(content: @Composable () -> Unit) {
    // A raised card the full width of the screen, with its content in a padded column 6 dp apart.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = BhColors.surfaceRaised)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}
