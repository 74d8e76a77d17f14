/*
 * Runs a camera and microphone livestream over RTMP or RTMPS with GenericStream. It prepares 720p
 * video in portrait or landscape, shows a preview, connects, and reports status strings to the
 * caller. Callers pick an orientation, then call prepare or startPreview, then startStream. If the
 * prepared orientation no longer matches the selection, prepare releases the GenericStream and
 * builds a new one. ConnectChecker callbacks update connectionConfirmed, bitrate and retries, and
 * every onStatusChanged call runs through mainHandler. Microphone audio passes through a
 * MusicGuardAudioEffect whose mute and gain this class drives, and a scorebug bitmap is overlaid
 * as a GL image filter.
 */
package com.talnetor

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.OrientationEventListener
import android.view.Surface
import android.view.SurfaceView
import android.view.WindowManager
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.generic.GenericStream

/**
 * onStatusChanged is only ever invoked from blocks posted to the main looper. The two audio
 * callbacks go straight to the effect, and ducking updates are re-posted to the main thread before
 * they are forwarded.
 */
class StreamingEngine(
    context: Context,
    private val onStatusChanged: (String) -> Unit,
    private val onAudioLevelChanged: (Float) -> Unit = {},
    private val onAudioSamples: (ShortArray, Int, Int) -> Unit = { _, _, _ -> },
    private val onDuckingAutoCorrectChanged: (DuckingAutoCorrectUpdate) -> Unit = {},
) : ConnectChecker {

    // The stream, the effect and the orientation listener are built on the application context
    // rather than on the context the caller passed in.
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    // This must stay declared above genericStream. Kotlin initialises properties in declaration
    // order, and createGenericStream attaches this effect to the microphone source.
    private val musicGuardAudioEffect = MusicGuardAudioEffect(
        sampleRate = AUDIO_SAMPLE_RATE,
        isStereo = AUDIO_IS_STEREO,
        onLevelChanged = onAudioLevelChanged,
        onAudioSamples = onAudioSamples,
        onDuckingAutoCorrectChanged = { update ->
            mainHandler.post {
                // A safety mute only sets the muted flag here and does not call the effect. The
                // live status changes only once the connection has been confirmed and the stream
                // is running.
                if (update.state == DuckingAutoCorrectState.SAFETY_MUTED) {
                    outgoingAudioMuted = true
                    if (connectionConfirmed && genericStream.isStreaming) {
                        onStatusChanged("Live - Safety mute")
                    }
                }
                onDuckingAutoCorrectChanged(update)
            }
        },
    )

    // This is a var because prepare replaces it with a fresh instance whenever the video pipeline
    // has to be rebuilt.
    private var genericStream = createGenericStream()
    private var streamPrepared = false
    private var videoPrepared = false
    private var audioPrepared = false
    // It is written by public methods and connection callbacks, and read inside blocks posted to
    // the main thread.
    @Volatile
    private var connectionConfirmed = false
    private var outgoingAudioMuted = false
    private var lastBitrateKbps = 0L
    // This is the last rotation passed to setCameraOrientation. prepare recomputes it from the
    // display, and the sensor listener advances it afterwards.
    private var outputRotation = 0
    private var selectedVideoOrientation = orientationFromConfiguration()
    // Null means no video has been prepared on the current stream instance, for example after a
    // rebuild or release.
    private var preparedVideoOrientation: StreamVideoOrientation? = null
    // startStream refuses to go live while this is false. prepare falls back to the configuration
    // orientation only when this is false and nothing is prepared yet.
    private var orientationExplicitlySelected = false
    // setStreamOrientation sets this, and the next prepare consumes it to force a release and
    // recreate.
    private var videoPipelineRebuildRequired = false
    private var scorebugBitmap: Bitmap? = null
    private var scorebugFilter: ImageObjectFilterRender? = null
    private var previewSurfaceView: SurfaceView? = null
    private var released = false

    val isStreaming: Boolean
        get() = !released && genericStream.isStreaming

    val isPreviewRunning: Boolean
        get() = !released && genericStream.isOnPreview

    val isAudioMuted: Boolean
        get() = outgoingAudioMuted

    val currentBitrateKbps: Long
        get() = lastBitrateKbps

    // Returns false and changes nothing while the engine is released or streaming. Example:
    // prepared as PORTRAIT and the user picks LANDSCAPE; alreadyRequestedWithCurrentPipeline is
    // false, so a rebuild is flagged. The first explicit pick after an automatic prepare also
    // flags a rebuild, even when the orientation is the same.
    fun setStreamOrientation(landscape: Boolean): Boolean {
        if (released || genericStream.isStreaming) return false
        val requestedOrientation = if (landscape) {
            StreamVideoOrientation.LANDSCAPE
        } else {
            StreamVideoOrientation.PORTRAIT
        }
        val alreadyRequestedWithCurrentPipeline =
            orientationExplicitlySelected && selectedVideoOrientation == requestedOrientation
        orientationExplicitlySelected = true
        selectVideoOrientation(requestedOrientation)
        if (!alreadyRequestedWithCurrentPipeline && preparedVideoOrientation != null) {
            videoPipelineRebuildRequired = true
            streamPrepared = false
            videoPrepared = false
        }
        return true
    }

    // Only the explicit flag is cleared and selectedVideoOrientation keeps its value. startStream
    // therefore reports an error until an orientation is chosen again.
    fun clearStreamOrientationSelection() {
        if (released || genericStream.isStreaming) return
        orientationExplicitlySelected = false
    }

    // Returns true straight away when video and audio are prepared for the selected orientation.
    // Otherwise it may rebuild the stream, prepares whatever is missing, and records the result in
    // streamPrepared.
    fun prepare(): Boolean {
        if (released) {
            updateStatus("Error: Streaming engine was released")
            return false
        }

        // Without an explicit choice and before any prepare, the stream follows the current device
        // configuration.
        if (!orientationExplicitlySelected && preparedVideoOrientation == null) {
            selectVideoOrientation(orientationFromConfiguration())
        }

        val targetOrientation = selectedVideoOrientation
        if (streamPrepared && videoPrepared && audioPrepared &&
            preparedVideoOrientation == targetOrientation
        ) {
            return true
        }
        // The orientation cannot be changed while live, because doing so would mean releasing the
        // running stream.
        if (genericStream.isStreaming && preparedVideoOrientation != targetOrientation) {
            updateStatus("Error: Stop the livestream before changing orientation")
            return false
        }

        // A rebuild is needed when setStreamOrientation asked for one, or when an earlier prepare
        // used a different orientation.
        val rebuildVideoPipeline = videoPipelineRebuildRequired ||
            (
                preparedVideoOrientation != null &&
                    preparedVideoOrientation != targetOrientation
                )
        // The preview surface is captured before release(), because releasing stops the preview.
        // It is only used when a preview was running off-air and the surface is valid with a
        // non-zero size.
        val previewSurface = if (rebuildVideoPipeline && genericStream.isOnPreview && !genericStream.isStreaming) {
            previewSurfaceView?.takeIf { surface ->
                surface.holder.surface?.isValid == true && surface.width > 0 && surface.height > 0
            }
        } else {
            null
        }
        // The old instance is released and a new one is created. Its constructor path reattaches
        // the audio effect, and audio must be prepared again.
        if (rebuildVideoPipeline) {
            runCatching { genericStream.release() }
            streamPrepared = false
            videoPrepared = false
            audioPrepared = false
            preparedVideoOrientation = null
            videoPipelineRebuildRequired = false
            genericStream = createGenericStream()
        }

        updateStatus("Preparing 720p ${targetOrientation.statusName} stream...")
        // The .also at the end writes the boolean result of the try or of whichever catch ran into
        // streamPrepared.
        return try {
            configureStreamClient()
            if (!videoPrepared || preparedVideoOrientation != targetOrientation) {
                videoPrepared = false
                // The rotation passed in comes from the target orientation, while the encoded size
                // stays 1280 by 720.
                videoPrepared = genericStream.prepareVideo(
                    VIDEO_WIDTH,
                    VIDEO_HEIGHT,
                    VIDEO_BITRATE,
                    VIDEO_FPS,
                    I_FRAME_INTERVAL,
                    targetOrientation.rotation,
                )
                preparedVideoOrientation = if (videoPrepared) targetOrientation else null
                if (videoPrepared) {
                    // The rotation is recomputed from the current display. The scorebug is
                    // reapplied because a rebuilt stream has a new glInterface without the old
                    // filter.
                    applyOutputOrientation(
                        landscape = targetOrientation == StreamVideoOrientation.LANDSCAPE,
                        fromDisplay = true,
                    )
                    applyScorebug()
                }
            }
            // Audio is prepared once per stream instance; only a rebuild or release clears this
            // flag.
            if (!audioPrepared) {
                audioPrepared = genericStream.prepareAudio(
                    AUDIO_SAMPLE_RATE,
                    AUDIO_IS_STEREO,
                    AUDIO_BITRATE,
                    false,
                    false,
                )
            }
            val prepared = videoPrepared && audioPrepared &&
                preparedVideoOrientation == targetOrientation
            // The preview restarts on the captured surface only after a fully successful prepare.
            if (prepared && previewSurface != null && !genericStream.isOnPreview) {
                runCatching { genericStream.startPreview(previewSurface, true) }
            }
            if (prepared) {
                updateStatus("Stream ready • ${targetOrientation.outputDimensions} ${targetOrientation.statusName}")
            } else {
                updateStatus("Error: Camera or microphone setup failed")
            }
            prepared
        } catch (_: SecurityException) {
            updateStatus("Error: Camera or microphone permission required")
            false
        } catch (_: IllegalArgumentException) {
            updateStatus("Error: Unsupported video or audio settings")
            false
        } catch (_: IllegalStateException) {
            updateStatus("Error: Camera must restart for the selected orientation")
            false
        } catch (error: Exception) {
            updateStatus("Error: Streaming setup failed • ${error.message ?: "Unknown error"}")
            false
        }.also { prepared -> streamPrepared = prepared }
    }

    // The surface is stored before prepare() so that a rebuild inside prepare can find it. Returns
    // false if prepare fails or the preview throws.
    fun startPreview(surfaceView: SurfaceView): Boolean {
        if (released) {
            updateStatus("Error: Streaming engine was released")
            return false
        }
        previewSurfaceView = surfaceView
        if (!prepare()) return false

        return try {
            if (!genericStream.isOnPreview) {
                genericStream.startPreview(surfaceView, true)
            }
            true
        } catch (_: SecurityException) {
            updateStatus("Error: Camera permission required")
            false
        } catch (error: Exception) {
            updateStatus("Error: Camera preview failed • ${error.message ?: "Unknown camera error"}")
            false
        }
    }

    /** Sets (or with null forgets) the surface a pipeline rebuild restarts the preview on. */
    fun setPreviewSurface(surfaceView: SurfaceView?) {
        previewSurfaceView = surfaceView
    }

    // Calls while released, while streaming, or with a non-positive size are ignored. Failures
    // from the GL interface are swallowed.
    fun updatePreviewResolution(width: Int, height: Int) {
        if (released || width <= 0 || height <= 0 || genericStream.isStreaming) return
        runCatching {
            genericStream.glInterface.setPreviewResolution(width, height)
        }
    }

    // Returns false without a status message when the video source is not a Camera2Source.
    fun switchCamera(): Boolean {
        if (released) return false
        return try {
            val camera2Source = genericStream.videoSource as? Camera2Source ?: return false
            camera2Source.switchCamera()
            true
        } catch (_: Exception) {
            updateStatus("Error: Unable to switch camera")
            false
        }
    }

    // This zoom getter and the two below return 1f when there is no Camera2Source or when reading
    // the value throws.
    val minimumZoom: Float
        get() = (genericStream.videoSource as? Camera2Source)
            ?.let { source -> runCatching { source.zoomRange.lower.toFloat() }.getOrDefault(1f) }
            ?: 1f

    val maximumZoom: Float
        get() = (genericStream.videoSource as? Camera2Source)
            ?.let { source -> runCatching { source.zoomRange.upper.toFloat() }.getOrDefault(1f) }
            ?: 1f

    val currentZoom: Float
        get() = (genericStream.videoSource as? Camera2Source)
            ?.let { source -> runCatching { source.zoom.toFloat() }.getOrDefault(1f) }
            ?: 1f

    // The request is clamped to the camera's range; with a range of 1 to 8, a request of 10 sets
    // 8. Returns 1f when released or when no Camera2Source exists, and currentZoom on failure.
    fun setZoom(requestedZoom: Float): Float {
        if (released) return 1f
        val source = genericStream.videoSource as? Camera2Source ?: return 1f
        return try {
            val range = source.zoomRange
            val safeZoom = requestedZoom.coerceIn(range.lower.toFloat(), range.upper.toFloat())
            source.zoom = safeZoom
            safeZoom
        } catch (_: Exception) {
            updateStatus("Error: Camera zoom unavailable")
            currentZoom
        }
    }

    // Zoom moves in steps of 0.25 through setZoom, so the camera range clamps it; for example 1.0
    // becomes 1.25.
    fun zoomIn(): Float = setZoom(currentZoom + 0.25f)

    fun zoomOut(): Float = setZoom(currentZoom - 0.25f)

    fun resetZoom(): Float = setZoom(1f)

    fun stopPreview() {
        // Does nothing once the engine has been released.
        if (released) return
        try {
            if (genericStream.isOnPreview) {
                genericStream.stopPreview(true)
            }
        } catch (_: Exception) {
            updateStatus("Error: Unable to stop camera preview")
        }
    }

    // Checks run in order: released, address scheme, already live (only reposts the live status),
    // explicit orientation, then prepare. Live is confirmed later by onConnectionSuccess, not
    // here.
    fun startStream(endpoint: String) {
        if (released) {
            updateStatus("Error: Streaming engine was released")
            return
        }
        val cleanEndpoint = endpoint.trim()
        if (!isValidEndpoint(cleanEndpoint)) {
            updateStatus("Error: Invalid streaming server address")
            return
        }
        if (genericStream.isStreaming) {
            postLiveStatus()
            return
        }
        if (!orientationExplicitlySelected) {
            updateStatus("Error: Choose Portrait or Landscape before Go Live")
            return
        }
        if (!prepare()) return

        try {
            updateStatus("Connecting...")
            // Outgoing audio starts muted before the socket is opened.
            setOutgoingAudioMuted(muted = true, announceChange = false)
            // This is cleared again so that a stale true from an earlier session cannot announce
            // Live before the new connection succeeds.
            connectionConfirmed = false
            genericStream.startStream(cleanEndpoint)
        } catch (_: SecurityException) {
            updateStatus("Error: Camera or microphone permission required")
        } catch (error: Exception) {
            updateStatus("Error: Unable to start livestream • ${error.message ?: "Unknown error"}")
        }
    }

    // The gain is reset to 1 and the muted flag is cleared even when no stream was running.
    // streamPrepared takes the boolean that stopStream returns.
    fun stopStream() {
        if (released) return
        connectionConfirmed = false
        try {
            if (genericStream.isStreaming) {
                updateStatus("Stopping stream...")
                streamPrepared = genericStream.stopStream()
            }
            outgoingAudioMuted = false
            musicGuardAudioEffect.setOutputGain(1f, verifyReduction = false)
            lastBitrateKbps = 0L
            // Do not leave the stream client in video-only mode.
            genericStream.streamClient.setOnlyVideo(false)
            updateStatus("Offline")
        } catch (_: Exception) {
            updateStatus("Error: Unable to stop livestream")
        }
    }

    // The effect is always told the requested state, even when the flag already matches. The
    // status is announced only when the flag actually changes during a confirmed live session.
    fun setOutgoingAudioMuted(muted: Boolean, announceChange: Boolean = true) {
        if (released) return
        musicGuardAudioEffect.setMuted(muted)
        if (outgoingAudioMuted == muted) return
        outgoingAudioMuted = muted
        if (announceChange && connectionConfirmed && genericStream.isStreaming) {
            updateStatus(if (muted) "Live • Audio protected" else createLiveStatus())
        }
    }

    fun updateMusicProtection(shouldMute: Boolean) {
        setOutgoingAudioMuted(shouldMute)
    }

    // Gain is clamped to between 0 and 1, and reduction is verified only for partial gains. The
    // status thresholds are checked in order, so the first one the gain does not exceed decides
    // the label; for example 0.0005 gives "Audio muted".
    fun setOutgoingAudioGain(gain: Float) {
        if (released) return
        val safeGain = gain.coerceIn(0f, 1f)
        musicGuardAudioEffect.setOutputGain(
            gain = safeGain,
            verifyReduction = safeGain > 0f && safeGain < 1f,
        )
        // Keep the muted flag in sync with the effect's own mute state.
        outgoingAudioMuted = musicGuardAudioEffect.isMuted
        if (connectionConfirmed && genericStream.isStreaming) {
            updateStatus(
                when {
                    safeGain <= 0.001f -> "Live • Audio muted"
                    safeGain <= MusicGuardAudioEffect.STRONG_DUCK_GAIN -> "Live • Strong duck"
                    safeGain <= MusicGuardAudioEffect.LIGHT_DUCK_GAIN -> "Live • Light duck"
                    else -> createLiveStatus()
                },
            )
        }
    }

    // Only takes effect while streaming. The value is clamped to between 800,000 and 6,000,000
    // bps, so 10,000,000 is sent as 6,000,000.
    fun changeVideoBitrate(bitrate: Int) {
        if (released || !genericStream.isStreaming) return
        val safeBitrate = bitrate.coerceIn(800_000, 6_000_000)
        try {
            genericStream.setVideoBitrateOnFly(safeBitrate)
        } catch (_: Exception) {
            updateStatus("Error: Unable to change video quality")
        }
    }

    // This is one-way: the listener is disabled first, and the finally block resets state even if
    // release throws. After this, most public methods return early.
    fun release() {
        if (released) return
        orientationListener.disable()
        connectionConfirmed = false
        try {
            genericStream.release()
        } catch (_: Exception) {
            // Teardown failures are ignored; state is reset regardless.
        } finally {
            scorebugFilter = null
            scorebugBitmap = null
            streamPrepared = false
            videoPrepared = false
            audioPrepared = false
            preparedVideoOrientation = null
            videoPipelineRebuildRequired = false
            orientationExplicitlySelected = false
            outgoingAudioMuted = false
            lastBitrateKbps = 0L
            previewSurfaceView = null
            released = true
        }
    }

    // The selection is ignored while streaming. A selection that differs from the prepared
    // orientation clears the prepared flags so that prepare redoes the video.
    private fun selectVideoOrientation(orientation: StreamVideoOrientation) {
        if (released || genericStream.isStreaming) return
        selectedVideoOrientation = orientation
        if (preparedVideoOrientation != orientation) {
            streamPrepared = false
            videoPrepared = false
        }
    }

    private fun orientationFromConfiguration(): StreamVideoOrientation =
        if (appContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            StreamVideoOrientation.LANDSCAPE
        } else {
            StreamVideoOrientation.PORTRAIT
        }

    // Automatic GL orientation is turned off because this class sets rotation itself through
    // applyOutputOrientation and the sensor listener. The effect is attached only when the audio
    // source is a MicrophoneSource.
    private fun createGenericStream(): GenericStream =
        GenericStream(appContext, this).also { stream ->
            stream.glInterface.setAutoHandleOrientation(false)
            (stream.audioSource as? MicrophoneSource)
                ?.setAudioEffect(musicGuardAudioEffect)
        }

    // Retries, cache size and audio-plus-video mode are reapplied on every prepare, including on a
    // newly built instance.
    private fun configureStreamClient() {
        with(genericStream.streamClient) {
            setReTries(MAX_RETRIES)
            resizeCache(STREAM_CACHE_SIZE)
            setOnlyVideo(false)
        }
    }

    private fun isValidEndpoint(endpoint: String): Boolean =
        endpoint.startsWith("rtmp://", ignoreCase = true) ||
            endpoint.startsWith("rtmps://", ignoreCase = true)

    // Muted takes precedence over bitrate. Example: LANDSCAPE prepared, not muted, 3400 kbps gives
    // "Live • 3400 kbps • " followed by that orientation's dimensions and name.
    private fun createLiveStatus(): String {
        val orientation = preparedVideoOrientation
            ?.let { value -> "${value.outputDimensions} ${value.statusName}" }
            ?: "video"
        return when {
            outgoingAudioMuted -> "Live • Audio protected • $orientation"
            lastBitrateKbps > 0L -> "Live • $lastBitrateKbps kbps • $orientation"
            else -> "Live • $orientation"
        }
    }

    private fun updateStatus(status: String) {
        mainHandler.post { onStatusChanged(status) }
    }

    override fun onConnectionStarted(url: String) {
        connectionConfirmed = false
        updateStatus("Connecting...")
    }

    // Live status is posted only after connectionConfirmed is true, because postLiveStatus checks
    // that flag.
    override fun onConnectionSuccess() {
        // Restore the retry budget on every successful connection.
        runCatching { genericStream.streamClient.setReTries(MAX_RETRIES) }
        connectionConfirmed = true
        postLiveStatus()
    }

    // Any exception from reTry counts as no retry, which sends the session to failStream.
    override fun onConnectionFailed(reason: String) {
        connectionConfirmed = false
        if (released) return
        val scheduledRetry = runCatching {
            genericStream.streamClient.reTry(RETRY_DELAY_MS, reason)
        }.getOrDefault(false)

        if (scheduledRetry) {
            updateStatus("Reconnecting...")
        } else {
            failStream("Error: Connection failed • $reason")
        }
    }

    override fun onNewBitrate(bitrate: Long) {
        // Integer division turns bits per second into kbps; 3,456,789 becomes 3456.
        lastBitrateKbps = bitrate / 1_000L
        postLiveStatus()
    }

    // State is reset and the status is posted; stopStream is not called here.
    override fun onDisconnect() {
        connectionConfirmed = false
        lastBitrateKbps = 0L
        outgoingAudioMuted = false
        updateStatus("Offline")
    }

    // The stream is stopped through failStream with the rejection message.
    override fun onAuthError() {
        failStream("Error: Facebook rejected the stream key")
    }

    override fun onAuthSuccess() {
        updateStatus("Facebook authentication successful")
    }

    // The listener only forwards sensor angles. applyOutputOrientation enables it when the device
    // can detect orientation, and only release disables it.
    private val orientationListener = object : OrientationEventListener(
        appContext,
        SensorManager.SENSOR_DELAY_NORMAL,
    ) {
        override fun onOrientationChanged(orientation: Int) {
            onPhysicalOrientationChanged(orientation)
        }
    }

    // This reads the selected orientation, not the prepared one, so it can change before the next
    // prepare.
    val isLandscapeStream: Boolean
        get() = selectedVideoOrientation == StreamVideoOrientation.LANDSCAPE

    // Passing null removes the current overlay and adds none.
    fun setScorebugImage(bitmap: Bitmap?) {
        if (released) return
        scorebugBitmap = bitmap
        applyScorebug()
    }

    // The previous filter is always removed first, so at most one scorebug filter is attached. Any
    // failure leaves scorebugFilter null.
    private fun applyScorebug() {
        if (released) return
        val glInterface = genericStream.glInterface
        runCatching {
            scorebugFilter?.let { glInterface.removeFilter(it) }
        }
        scorebugFilter = null
        val bmp = scorebugBitmap ?: return
        runCatching {
            val isLandscape = isLandscapeStream
            // Swapped for portrait.
            val frameWidth = if (isLandscape) VIDEO_WIDTH else VIDEO_HEIGHT
            val frameHeight = if (isLandscape) VIDEO_HEIGHT else VIDEO_WIDTH
            val metrics = BilliardHutchScorebugContract.overlayScalePercent(
                bitmapWidth = bmp.width,
                bitmapHeight = bmp.height,
                frameWidth = frameWidth,
                frameHeight = frameHeight,
                widthPercent = if (isLandscape) {
                    SCOREBUG_WIDTH_PERCENT_LANDSCAPE
                } else {
                    SCOREBUG_WIDTH_PERCENT_PORTRAIT
                },
            )
            val filter = ImageObjectFilterRender()
            glInterface.addFilter(filter)
            filter.setImage(bmp)
            // The pair returned by overlayScalePercent is used as the filter's scale, and the
            // position keeps a 2.5 percent margin.
            filter.setScale(metrics.first, metrics.second)
            filter.setPosition(SCOREBUG_MARGIN_PERCENT, SCOREBUG_MARGIN_PERCENT)
            scorebugFilter = filter
        }.onFailure {
            scorebugFilter = null
        }
    }

    // With fromDisplay true, the rotation is recomputed from the display. With false, the
    // outputRotation already set by the caller is applied as it is.
    private fun applyOutputOrientation(
        landscape: Boolean,
        fromDisplay: Boolean,
    ) {
        if (released) return
        if (fromDisplay) {
            outputRotation = BilliardHutchStreamOrientation.initialRotation(
                landscape = landscape,
                displayRotation = currentDisplayRotation(),
            )
        }
        runCatching {
            genericStream.glInterface.apply {
                setIsPortrait(!landscape)
                setCameraOrientation(outputRotation)
            }
        }
        runCatching {
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable()
            }
        }
    }

    // Sensor events are ignored until video is prepared. GL work is done only when nextRotation
    // gives a value different from the current one.
    private fun onPhysicalOrientationChanged(sensorOrientation: Int) {
        val target = preparedVideoOrientation ?: return
        if (released) return
        val isLandscape = target == StreamVideoOrientation.LANDSCAPE
        val next = BilliardHutchStreamOrientation.nextRotation(
            landscape = isLandscape,
            current = outputRotation,
            candidate = BilliardHutchStreamOrientation.rotationForSensor(sensorOrientation),
        )
        if (next == outputRotation) return
        outputRotation = next
        applyOutputOrientation(fromDisplay = false, landscape = isLandscape)
    }

    // Falls back to ROTATION_0 when the window service is missing or the lookup throws.
    private fun currentDisplayRotation(): Int = runCatching {
        (appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
            ?.defaultDisplay
            ?.rotation
            ?: Surface.ROTATION_0
    }.getOrDefault(Surface.ROTATION_0)

    // connectionConfirmed is cleared at once. The stop and the reset of audio and bitrate happen
    // on the main thread, and the error status is posted even if no stream was running.
    private fun failStream(errorStatus: String) {
        connectionConfirmed = false
        mainHandler.post {
            if (!released && genericStream.isStreaming) {
                streamPrepared = try {
                    genericStream.stopStream()
                } catch (_: Exception) {
                    false
                }
                outgoingAudioMuted = false
                musicGuardAudioEffect.setOutputGain(1f, verifyReduction = false)
                lastBitrateKbps = 0L
            }
            onStatusChanged(errorStatus)
        }
    }

    // Conditions are checked when the block runs, so a live status queued before a disconnect or
    // release is dropped.
    private fun postLiveStatus() {
        mainHandler.post {
            if (!released && connectionConfirmed && genericStream.isStreaming) {
                onStatusChanged(createLiveStatus())
            }
        }
    }

    // 1280 by 720 at 30 fps and 3.5 Mbps, with a key-frame interval of 2. Audio is 44.1 kHz stereo
    // at 128 kbps.
    companion object {
        private const val VIDEO_WIDTH = 1280
        private const val VIDEO_HEIGHT = 720
        private const val VIDEO_FPS = 30
        private const val VIDEO_BITRATE = 3_500_000
        private const val I_FRAME_INTERVAL = 2
        private const val AUDIO_SAMPLE_RATE = 44_100
        private const val AUDIO_IS_STEREO = true
        private const val AUDIO_BITRATE = 128_000

        /**
         * The retry count is passed to setReTries on every prepare and restored after each
         * successful connection. reTry waits RETRY_DELAY_MS between attempts.
         */
        private const val MAX_RETRIES = 10
        private const val RETRY_DELAY_MS = 3_000L
        private const val STREAM_CACHE_SIZE = 200

        /**
         * These are percentages of the frame, used for the scorebug's margin and its width in each
         * orientation.
         */
        private const val SCOREBUG_MARGIN_PERCENT = 2.5f
        private const val SCOREBUG_WIDTH_PERCENT_LANDSCAPE = 42.0f
        private const val SCOREBUG_WIDTH_PERCENT_PORTRAIT = 88.0f
    }
}
