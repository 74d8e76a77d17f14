/*
 * Shows one assigned match in Vision mode and carries it from table calibration to going live. The
 * stored calibration and timeline for the match identity are loaded into state. They are checked
 * by HutchVisionSessionContract.validate and turned into a session by build, and that session sets
 * the status line and which buttons are enabled. Every accepted calibration or timeline change is
 * written back through the session store in a coroutine. GO LIVE instead writes a started live
 * segment to the stream evidence store on the calling thread, then hands the match link to the
 * caller.
 */
package com.talnetor

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The Vision view of one assigned match: the players and race, the fresh table calibration, the
 * Vision match start, a director request and GO LIVE. The calibration and the event timeline are
 * kept on this device per match identity; GO LIVE opens a live segment of stream evidence before
 * it hands the match link on.
 */
@Composable
fun HutchVisionSmartMatchScreen(
    assignment: CloudMatchAssignment,
    cameraPermissionGranted: Boolean,
    onRequestCameraPermission: () -> Unit,
    onGoLive: (BilliardHutchLiveMatchLink?) -> Unit,
    onRequestDirector: (CloudMatchAssignment) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val sessionStore = remember { HutchVisionSessionStore(context) }
    val streamStore = remember { HutchVisionStreamEvidenceStore(context) }
    val scope = rememberCoroutineScope()
    val identity = assignment.matchIdentity
    // Keyed on the canonical key, so switching to another match resets calibration and timeline to
    // empty until that match's stored copy has loaded.
    var calibration by remember(identity.canonicalKey) { mutableStateOf<HutchVisionTableCalibration?>(null) }
    var timeline by remember(identity.canonicalKey) { mutableStateOf(emptyList<HutchVisionEvent>()) }
    // Runs again whenever the canonical key changes. If nothing is stored for the identity, the
    // empty defaults stay.
    LaunchedEffect(identity.canonicalKey) {
        sessionStore.load(identity)?.let { stored ->
            calibration = stored.calibration
            timeline = stored.timeline
        }
    }

    val input = HutchVisionSessionInput(assignment, calibration, timeline)
    val inputError = HutchVisionSessionContract.validate(input)
    // A session exists only when validation returns no error. While it is null, every `== true`
    // check below is false, so START and GO LIVE stay disabled.
    val session = if (inputError == null) HutchVisionSessionContract.build(input) else null
    // The coroutine reads calibration and timeline through their state delegates when it runs, so
    // a value assigned just before save() is the one that is written.
    val save = { scope.launch { sessionStore.save(identity, calibration, timeline) } }
    // Events the timeline rules refuse (for example a director request before the match start)
    // are not recorded.
    val record = { type: HutchVisionEventType ->
        val event = HutchVisionEvent(
            matchIdentity = identity,
            sequence = timeline.size + 1,
            elapsedRealtimeMs = SystemClock.elapsedRealtime(),
            wallClockMs = System.currentTimeMillis(),
            type = type
        )
        if (HutchVisionContract.validateAppend(timeline, event) == null) {
            // Only events the contract accepts are appended, so sequence = size + 1 stays
            // consecutive: the first event gets 1, and the event after three stored ones gets 4.
            timeline = timeline + event
            // Each accepted event is saved at once, so the timeline survives leaving the screen.
            save()
        }
    }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A blank table name falls back to the generic heading.
        Text(
            assignment.tableName.ifBlank { "HUTCH VISION MATCH" }.uppercase(),
            color = Color(0xFFF4C84B),
            fontSize = 26.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            "${assignment.playerOneName.uppercase()}  VS  ${assignment.playerTwoName.uppercase()} • RACE TO ${assignment.raceTo}",
            color = Color(0xFFF5F8F6),
            fontSize = 17.sp,
            fontWeight = FontWeight.Black
        )
        // Shows the session's trust message, or the validation error when no session could be
        // built. The text is green only when calibration is READY and amber in every other case.
        Text(
            session?.trustMessage ?: inputError.orEmpty(),
            color = if (session?.calibrationStatus == HutchVisionCalibrationStatus.READY) Color(0xFF49E58B) else Color(0xFFFFC857),
            fontSize = 14.sp,
            fontWeight = FontWeight.Black
        )
        // A fresh calibration replaces the current one and is saved straight away. It also feeds
        // the next validate and build pass.
        HutchVisionCalibrationCard(
            cameraPermissionGranted = cameraPermissionGranted,
            onRequestCameraPermission = onRequestCameraPermission,
            onCalibrationReady = { fresh ->
                calibration = fresh
                save()
            }
        )
        // The label switches once the match state built from the timeline reports the match as
        // started.
        Button(
            onClick = { record(HutchVisionEventType.MATCH_START) },
            modifier = Modifier.fillMaxWidth(),
            enabled = session?.canStartMatch == true,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF49E58B), contentColor = Color(0xFF02070C))
        ) {
            Text(
                if (session?.matchState?.started == true) "VISION MATCH STARTED" else "START VISION MATCH",
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }
        // The director callback runs whether or not the timeline accepted the request event.
        OutlinedButton(
            onClick = {
                record(HutchVisionEventType.DIRECTOR_REQUEST)
                onRequestDirector(assignment)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("REQUEST DIRECTOR", color = Color(0xFFFFC857), fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
        // Loads this match's stream evidence, lets the contract open a live segment at the current
        // wall-clock time with the camera permission state, and saves the result before passing on
        // the match link, which may be null.
        Button(
            onClick = {
                val now = System.currentTimeMillis()
                streamStore.save(
                    HutchVisionStreamEvidenceContract.startLive(streamStore.load(identity), now, cameraPermissionGranted)
                )
                onGoLive(assignment.toLiveMatchLink())
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = session?.canGoLive == true,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5D8FEA), contentColor = Color.White)
        ) {
            Text("GO LIVE", fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        // A fixed hint of the intended order of steps; nothing in it is computed.
        Text(
            "SCAN TABLE → LOAD MATCH → HUTCH VISION → GO LIVE",
            color = Color(0xFFA6B3AA),
            fontSize = 13.sp,
            fontWeight = FontWeight.Black
        )
    }
}
