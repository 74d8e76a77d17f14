/*
 * Shows a live camera preview in a SurfaceView inside a box fitted to 16:9 in landscape or 9:16 in
 * portrait, with status pills, a "starting" panel with a retry button, and zoom and flip controls
 * on top. SurfaceHolder callbacks store the view and bump a counter. That counter, the stored
 * view, a retry counter and the orientation together key an effect that runs one shared attach
 * routine. A second effect watches for streaming to begin and reattaches, and a third re-reads the
 * zoom range after a camera flip. The attach routine is serialized by a Mutex: it waits for a
 * laid-out valid surface, restarts the engine preview on it, waits for the engine to report
 * running, then sets previewReady and loads the zoom range. previewReady gates the overlay and the
 * controls, while surface destruction and disposal detach the surface and stop the preview.
 */
package com.talnetor

import android.content.res.Configuration
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

/**
 * ARGB colour constants; PreviewGlass has alpha 0xCC, so the pills and panels drawn with it leave
 * the camera image partly visible behind them.
 */
private val PreviewGreen = Color(0xFF58E58F)
private val PreviewRed = Color(0xFFFF4054)
private val PreviewText = Color(0xFFF5F8F6)
private val PreviewMuted = Color(0xFFAFBCB4)
private val PreviewGlass = Color(0xCC0A0F0C)

/**
 * Hosts the engine's preview; the caller's modifier goes on the outer black box, which always
 * fills the space it is given.
 */
@Composable
fun StreamingPreviewCard(
    streamingEngine: StreamingEngine,
    modifier: Modifier = Modifier
) {
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Width-to-height ratio passed to fittedPreviewSize: about 1.78 in landscape, 0.5625 in
    // portrait.
    val previewAspectRatio =
        if (isLandscape) 16f / 9f else 9f / 16f

    // The SurfaceView whose surface is currently created; set in surfaceCreated, cleared on
    // destroy and dispose, and used as an effect key so a new view triggers an attach.
    val cameraSurfaceView = remember { mutableStateOf<SurfaceView?>(null) }

    // Seeded from the engine so a preview that is already running shows no overlay on first
    // composition; the attach routine drops it to false before it does anything else.
    val previewReady = remember {
        mutableStateOf(streamingEngine.isPreviewRunning)
    }

    // Bumped by the RETRY button; only its changes matter, as a key that restarts the attach
    // effect.
    val previewAttachKey = remember { mutableIntStateOf(0) }
    // Bumped on every surfaceCreated and surfaceChanged, so each new surface or size change reruns
    // the attach effect.
    val surfaceSequence = remember { mutableIntStateOf(0) }
    // Bumped after each successful flip; its starting value of 0 lets the zoom effect skip the
    // first composition.
    val zoomCameraSequence = remember { mutableIntStateOf(0) }

    // Zoom range and level mirrored from the engine; all start at 1, so both the − and + buttons
    // stay disabled until real bounds are read (1 > 1.01 and 1 < 0.99 are both false).
    val zoomMinimum = remember { mutableFloatStateOf(1f) }
    val zoomMaximum = remember { mutableFloatStateOf(1f) }
    val zoomCurrent = remember { mutableFloatStateOf(1f) }

    // Attach can be called from two coroutines, the keyed effect and the streaming watcher, and
    // this lock makes their stop/start sequences run one after the other.
    val previewAttachMutex = remember { Mutex() }

    // Labelled attach so the early return leaves the lambda; the view is read once before locking,
    // and a null view means nothing is attached.
    val attachPreviewToSurface = suspend attach@{
        val surfaceView = cameraSurfaceView.value

        if (surfaceView == null) return@attach

        previewAttachMutex.withLock {
            // Shows the overlay for the whole reattach; it only becomes true again after the
            // engine reports running.
            previewReady.value = false

            var wait = 0

            // Valid surface plus nonzero layout size; checked again after the loop because the
            // loop can also end by timing out.
            fun surfaceIsAttached(): Boolean {
                return surfaceView.holder.surface?.isValid == true &&
                    surfaceView.width > 0 &&
                    surfaceView.height > 0
            }

            // Poll until the surface is valid and laid out, at most 30 times.
            while (!surfaceIsAttached() && wait < 30) {
                // 30 waits of 100 ms give about 3 s; if the surface is still not ready the routine
                // returns with previewReady false, leaving the overlay and RETRY visible.
                delay(100)
                wait += 1
            }

            if (surfaceIsAttached()) {
                // The engine receives the surface's pixel size before the preview is started on
                // it.
                streamingEngine.updatePreviewResolution(
                    surfaceView.width,
                    surfaceView.height
                )

                // A running preview is stopped first, with a 150 ms pause before the new start.
                if (streamingEngine.isPreviewRunning) {
                    streamingEngine.stopPreview()
                    delay(150)
                }

                // A false result skips everything below, so previewReady stays false.
                val started = streamingEngine.startPreview(surfaceView)

                if (started) {
                    var running = false
                    var check = 0

                    // Waits up to 80 × 100 ms, about 8 s, for the engine to report running; if it
                    // never does, previewReady stays false.
                    while (check < 80) {
                        if (streamingEngine.isPreviewRunning) {
                            running = true
                            break
                        }

                        delay(100)
                        check += 1
                    }

                    if (running) {
                        previewReady.value = true

                        // Zoom values are read 250 ms after the preview reports running, while the
                        // overlay has already gone.
                        delay(250)

                        // Normalises the engine's range: the minimum is at least 1, the maximum is
                        // at least the minimum, and the current level is clamped between them. For
                        // example, engine values of min 0.5, max 0.8 and current 3 give min 1, max
                        // 1 and current 1.
                        val minimum =
                            streamingEngine.minimumZoom.coerceAtLeast(1f)

                        val maximum =
                            streamingEngine.maximumZoom.coerceAtLeast(minimum)

                        zoomMinimum.floatValue = minimum

                        zoomMaximum.floatValue = maximum

                        zoomCurrent.floatValue =
                            streamingEngine.currentZoom.coerceIn(
                                zoomMinimum.floatValue,
                                zoomMaximum.floatValue
                            )
                    }
                }
            }
        }
    }

    // Any key change cancels the running attach coroutine, which releases the Mutex, and starts a
    // fresh one. Orientation is a key because rotation also recreates the SurfaceView.
    LaunchedEffect(
        cameraSurfaceView.value,
        surfaceSequence.intValue,
        previewAttachKey.intValue,
        configuration.orientation
    ) {
        attachPreviewToSurface()
    }

    // Polls isStreaming every 200 ms until the engine argument changes or the card leaves
    // composition. Only a false-to-true edge triggers a reattach, 300 ms later and only if the
    // surface is still valid. Starting from the current value means streaming that is already on
    // at launch causes no reattach.
    LaunchedEffect(streamingEngine) {
        var wasStreaming = streamingEngine.isStreaming

        while (true) {
            val nowStreaming = streamingEngine.isStreaming

            if (nowStreaming && !wasStreaming) {
                delay(300)

                val surfaceView = cameraSurfaceView.value

                if (
                    surfaceView != null &&
                    surfaceView.holder.surface?.isValid == true
                ) {
                    attachPreviewToSurface()
                }
            }

            wasStreaming = nowStreaming

            delay(200)
        }
    }

    // Runs after each flip once the preview is running; it waits 450 ms, then reloads the bounds
    // with the same normalisation as the attach routine.
    LaunchedEffect(zoomCameraSequence.intValue) {
        if (
            zoomCameraSequence.intValue > 0 &&
            streamingEngine.isPreviewRunning
        ) {
            delay(450)

            val minimum =
                streamingEngine.minimumZoom.coerceAtLeast(1f)

            val maximum =
                streamingEngine.maximumZoom.coerceAtLeast(minimum)

            zoomMinimum.floatValue = minimum

            zoomMaximum.floatValue = maximum

            zoomCurrent.floatValue =
                streamingEngine.currentZoom.coerceIn(
                    zoomMinimum.floatValue,
                    zoomMaximum.floatValue
                )
        }
    }

    // On leaving composition or on an engine change, the surface is detached before the preview
    // stops, and local state is reset.
    DisposableEffect(streamingEngine) {
        onDispose {
            streamingEngine.setPreviewSurface(null)
            streamingEngine.stopPreview()
            previewReady.value = false
            cameraSurfaceView.value = null
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Largest box of the target ratio that fits the constraints, centred by the parent's
        // contentAlignment.
        val fittedSize =
            fittedPreviewSize(
                maxWidth = maxWidth,
                maxHeight = maxHeight,
                aspectRatio = previewAspectRatio
            )

        Box(
            modifier = Modifier
                .width(fittedSize.first)
                .height(fittedSize.second)
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // Keying on orientation discards the old AndroidView on rotation and creates a new
            // SurfaceView, whose surfaceCreated stores it and bumps the surface counter.
            key(configuration.orientation) {
                AndroidView(
                    factory = { context ->
                        SurfaceView(context).apply {
                            // Keeps the display awake while this view is visible.
                            keepScreenOn = true

                            holder.addCallback(
                                object : SurfaceHolder.Callback {
                                    override fun surfaceCreated(
                                        holder: SurfaceHolder
                                    ) {
                                        // this@apply is the SurfaceView, not the callback object.
                                        cameraSurfaceView.value = this@apply

                                        surfaceSequence.intValue += 1
                                    }

                                    override fun surfaceChanged(
                                        holder: SurfaceHolder,
                                        format: Int,
                                        width: Int,
                                        height: Int
                                    ) {
                                        // A create usually comes with a change callback, so the
                                        // attach effect can restart twice; the later key cancels
                                        // the earlier run.
                                        surfaceSequence.intValue += 1
                                    }

                                    override fun surfaceDestroyed(
                                        holder: SurfaceHolder
                                    ) {
                                        // The engine is detached only if its preview is running,
                                        // but ready state and the stored view are cleared in every
                                        // case, so an attach effect rekeyed on null returns at
                                        // once.
                                        if (
                                            streamingEngine.isPreviewRunning
                                        ) {
                                            streamingEngine.setPreviewSurface(
                                                null
                                            )

                                            streamingEngine.stopPreview()
                                        }

                                        previewReady.value = false
                                        cameraSurfaceView.value = null
                                    }
                                }
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = {
                        if (
                            it.holder.surface?.isValid == true &&
                            it.width > 0 &&
                            it.height > 0
                        ) {
                            // Pushes the view's current size on each update pass where the view is
                            // laid out and its surface is valid.
                            streamingEngine.updatePreviewResolution(
                                it.width,
                                it.height
                            )
                        }
                    }
                )
            }

            PreviewTopBar(
                streaming = streamingEngine.isStreaming,
                previewReady = previewReady.value,
                zoomCurrent = zoomCurrent.floatValue,
                isStackedPortrait = !isLandscape,
                modifier = Modifier.align(Alignment.TopCenter)
            )

            // Shown whenever the preview is not ready, which includes each reattach and each
            // timeout.
            if (!previewReady.value) {
                Surface(
                    modifier = Modifier.align(Alignment.Center),
                    shape = RoundedCornerShape(16.dp),
                    color = PreviewGlass,
                    border = BorderStroke(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.12f)
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(
                            horizontal = 16.dp,
                            vertical = 11.dp
                        ),
                        horizontalArrangement =
                            Arrangement.spacedBy(10.dp),
                        verticalAlignment =
                            Alignment.CenterVertically
                    ) {
                        Text(
                            text = "STARTING CAMERA…",
                            color = PreviewText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black
                        )

                        // Changing the retry key restarts the attach effect, even while a previous
                        // attempt is still waiting.
                        OutlinedButton(
                            onClick = {
                                previewAttachKey.intValue += 1
                            },
                            modifier = Modifier.height(34.dp)
                        ) {
                            Text("RETRY")
                        }
                    }
                }
            }

            // Each zoom callback stores the level the engine returns, so the label and the enabled
            // checks follow the engine's own value.
            PreviewCameraControls(
                previewReady = previewReady.value,
                zoomCurrent = zoomCurrent.floatValue,
                zoomMinimum = zoomMinimum.floatValue,
                zoomMaximum = zoomMaximum.floatValue,
                onZoomOut = {
                    zoomCurrent.floatValue =
                        streamingEngine.zoomOut()
                },
                onResetZoom = {
                    zoomCurrent.floatValue =
                        streamingEngine.resetZoom()
                },
                onZoomIn = {
                    zoomCurrent.floatValue =
                        streamingEngine.zoomIn()
                },
                onFlipCamera = {
                    if (streamingEngine.switchCamera()) {
                        // After a successful flip the label shows 1× at once, and the counter bump
                        // schedules a reload of the new camera's range.
                        zoomCurrent.floatValue = 1f
                        zoomCameraSequence.intValue += 1
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Fits by height first and falls back to width. For 400×800 dp at 0.5625, the height-based width
 * is 450, which is more than 400, so the result is 400×711.1. For 800×400 at 16/9, the width is
 * 711.1, which fits, so the result is 711.1×400.
 */
private fun fittedPreviewSize(
    maxWidth: Dp,
    maxHeight: Dp,
    aspectRatio: Float
): Pair<Dp, Dp> {
    // Non-positive bounds yield a 1 dp box instead of zero or negative sizes.
    if (maxWidth <= 0.dp || maxHeight <= 0.dp) {
        return 1.dp to 1.dp
    }

    val heightConstrainedWidth =
        maxHeight * aspectRatio

    return if (heightConstrainedWidth <= maxWidth) {
        heightConstrainedWidth to maxHeight
    } else {
        maxWidth to (maxWidth / aspectRatio)
    }
}

/**
 * Portrait shows one combined status pill; landscape shows a mode pill and a separate readiness
 * pill.
 */
@Composable
private fun PreviewTopBar(
    streaming: Boolean,
    previewReady: Boolean,
    zoomCurrent: Float,
    isStackedPortrait: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isStackedPortrait) {
            // Streaming takes priority over ready, and ready over connecting; the accent colour
            // below follows the same order.
            val statusText = when {
                streaming ->
                    "● LIVE · %.1f×".format(Locale.US, zoomCurrent)

                previewReady ->
                    "READY · %.1f×".format(Locale.US, zoomCurrent)

                else ->
                    "CONNECTING"
            }

            PreviewPill(
                text = statusText,
                accent = if (streaming) {
                    PreviewRed
                } else if (previewReady) {
                    PreviewGreen
                } else {
                    PreviewMuted
                }
            )
        } else {
            PreviewPill(
                text = if (streaming) {
                    "● LIVE CAMERA"
                } else {
                    "CAMERA PREVIEW"
                },
                accent = if (streaming) {
                    PreviewRed
                } else {
                    PreviewGreen
                }
            )

            PreviewPill(
                text = if (previewReady) {
                    "READY · %.1f×".format(Locale.US, zoomCurrent)
                } else {
                    "CONNECTING"
                },
                accent = if (previewReady) {
                    PreviewGreen
                } else {
                    PreviewMuted
                }
            )
        }
    }
}

/**
 * Rounded label in the accent colour, with a half-transparent border in the same colour.
 */
@Composable
private fun PreviewPill(
    text: String,
    accent: Color
) {
    // A 999 dp corner radius is more than half the height, so the ends are fully round.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = PreviewGlass,
        border = BorderStroke(
            width = 1.dp,
            color = accent.copy(alpha = 0.50f)
        )
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(
                horizontal = 9.dp,
                vertical = 5.dp
            ),
            color = accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black
        )
    }
}

/**
 * Control row: zoom out, current zoom (which resets when tapped), zoom in, and flip; every button
 * is disabled until the preview is ready.
 */
@Composable
private fun PreviewCameraControls(
    previewReady: Boolean,
    zoomCurrent: Float,
    zoomMinimum: Float,
    zoomMaximum: Float,
    onZoomOut: () -> Unit,
    onResetZoom: () -> Unit,
    onZoomIn: () -> Unit,
    onFlipCamera: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.padding(10.dp),
        shape = RoundedCornerShape(999.dp),
        color = PreviewGlass,
        border = BorderStroke(
            width = 1.dp,
            color = Color.White.copy(alpha = 0.13f)
        )
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = 7.dp,
                vertical = 6.dp
            ),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 0.01 margin absorbs float error: with a minimum of 1, a level of 1.005 already
            // disables zoom out.
            PreviewControlButton(
                text = "−",
                enabled = previewReady &&
                    zoomCurrent > zoomMinimum + 0.01f,
                onClick = onZoomOut
            )

            PreviewControlButton(
                text = "%.1f×".format(Locale.US, zoomCurrent),
                enabled = previewReady,
                onClick = onResetZoom
            )

            // Symmetric to zoom out: with a maximum of 4, a level of 3.995 disables zoom in.
            PreviewControlButton(
                text = "+",
                enabled = previewReady &&
                    zoomCurrent < zoomMaximum - 0.01f,
                onClick = onZoomIn
            )

            PreviewControlButton(
                text = "FLIP",
                enabled = previewReady,
                onClick = onFlipCamera
            )
        }
    }
}

/**
 * A shared pill-shaped button whose border and text dim when it is disabled.
 */
@Composable
private fun PreviewControlButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.height(34.dp),
        enabled = enabled,
        shape = RoundedCornerShape(999.dp),
        border = BorderStroke(
            1.dp,
            Color.White.copy(alpha = if (enabled) 0.28f else 0.10f)
        )
    ) {
        Text(
            text = text,
            color = if (enabled) PreviewText else PreviewMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
    }
}
