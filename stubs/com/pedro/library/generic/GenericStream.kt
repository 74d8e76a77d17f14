// Stand-in for RootEncoder's GenericStream (not served here): no camera, microphone or network; keeps preview and stream state and reports connection events through ConnectChecker.
package com.pedro.library.generic

import android.content.Context
import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.util.streamclient.StreamBaseClient
import com.pedro.library.view.GlStreamInterface

/**
 * Connection events are reported on the thread that calls startStream, stopStream or
 * setVideoBitrateOnFly (and on the retry thread for reconnects). An endpoint "connects" when it
 * starts with rtmp://, rtmps:// or srt:// (any case) and names a host; anything else is reported
 * through onConnectionFailed, and the stream stays on (isStreaming) until stopStream, as after a
 * lost connection.
 */
class GenericStream(context: Context, private val connectChecker: ConnectChecker) {
    val videoSource: VideoSource = Camera2Source(context)
    val audioSource: AudioSource = MicrophoneSource()
    val glInterface: GlStreamInterface = GlStreamInterface()
    val streamClient: StreamBaseClient = StreamBaseClient(this)

    @Volatile
    var isOnPreview: Boolean = false
        private set

    @Volatile
    var isStreaming: Boolean = false
        private set

    @Volatile
    private var videoPrepared = false

    @Volatile
    private var audioPrepared = false

    @Volatile
    private var released = false

    @Volatile
    private var videoBitrate = 0

    @Volatile
    private var endPoint: String? = null

    @Volatile
    private var previewSurface: SurfaceView? = null

    // Bumped whenever a stream stops, so reconnects scheduled for an earlier stream do nothing.
    @Volatile
    private var session = 0

    /** Returns false (nothing prepared) for non-positive sizes, rates or a rotation other than 0/90/180/270. */
    fun prepareVideo(
        width: Int,
        height: Int,
        bitrate: Int,
        fps: Int = 30,
        iFrameInterval: Int = 2,
        rotation: Int = 0,
    ): Boolean {
        // fps, iFrameInterval and rotation are only range-checked here, while RootEncoder
        // configures the video encoder and rendering with them.
        val valid = !released && width > 0 && height > 0 && bitrate > 0 && fps > 0 &&
            iFrameInterval >= 0 && rotation in VALID_ROTATIONS
        if (valid) videoBitrate = bitrate
        videoPrepared = valid
        return valid
    }

    /** Returns false (nothing prepared) for a non-positive sample rate or bitrate. */
    fun prepareAudio(
        sampleRate: Int,
        isStereo: Boolean,
        bitrate: Int,
        echoCanceler: Boolean = false,
        noiseSuppressor: Boolean = false,
    ): Boolean {
        // isStereo, echoCanceler and noiseSuppressor are ignored here. RootEncoder passes them to
        // the microphone and the audio encoder.
        val valid = !released && sampleRate > 0 && bitrate > 0
        audioPrepared = valid
        return valid
    }

    fun startPreview(surfaceView: SurfaceView, autoHandle: Boolean = false) {
        check(!released) { "GenericStream was released" }
        check(videoPrepared) { "prepareVideo must succeed before startPreview" }
        previewSurface = surfaceView
        isOnPreview = true
    }

    /** Stops the preview; the flag is accepted as the app passes it and changes nothing here. */
    fun stopPreview(flag: Boolean) {
        previewSurface = null
        isOnPreview = false
    }

    /** Reports onConnectionStarted(endPoint), then onConnectionSuccess or onConnectionFailed. Does nothing while already streaming. */
    fun startStream(endPoint: String) {
        check(!released) { "GenericStream was released" }
        check(videoPrepared && audioPrepared) { "prepareVideo and prepareAudio must succeed before startStream" }
        if (isStreaming) return
        this.endPoint = endPoint
        isStreaming = true
        connect(endPoint)
    }

    /** Ends the stream (reporting onDisconnect if one was on); returns whether video and audio stay prepared. */
    fun stopStream(): Boolean {
        if (isStreaming) {
            isStreaming = false
            session += 1
            connectChecker.onDisconnect()
        }
        return !released && videoPrepared && audioPrepared
    }

    /** While streaming, the new bitrate is reported at once through onNewBitrate. */
    fun setVideoBitrateOnFly(bitrate: Int) {
        require(bitrate > 0) { "Bitrate must be positive: $bitrate" }
        videoBitrate = bitrate
        if (isStreaming) connectChecker.onNewBitrate(bitrate.toLong())
    }

    /** Stops the stream (reporting onDisconnect if one was on) and the preview; the object is not usable afterwards. */
    fun release() {
        if (released) return
        stopStream()
        stopPreview(false)
        released = true
        videoPrepared = false
        audioPrepared = false
    }

    /** The work of one retry scheduled by [StreamBaseClient.reTry]. */
    internal fun reconnectAttempt(backupUrl: String?): Runnable {
        val scheduledSession = session
        return Runnable {
            if (released || !isStreaming || session != scheduledSession) return@Runnable
            val url = backupUrl ?: endPoint ?: return@Runnable
            endPoint = url
            connect(url)
        }
    }

    private fun connect(url: String) {
        connectChecker.onConnectionStarted(url)
        val problem = endpointProblem(url)
        if (problem == null) {
            connectChecker.onConnectionSuccess()
        } else {
            connectChecker.onConnectionFailed(problem)
        }
    }

    private fun endpointProblem(url: String): String? {
        val scheme = SUPPORTED_SCHEMES.firstOrNull { url.startsWith(it, ignoreCase = true) }
            ?: return "Unsupported endpoint, expected rtmp://, rtmps:// or srt://: $url"
        val host = url.substring(scheme.length).substringBefore('/').substringBefore(':')
        return if (host.isBlank()) "Endpoint has no host: $url" else null
    }

    private companion object {
        val SUPPORTED_SCHEMES = listOf("rtmp://", "rtmps://", "srt://")
        val VALID_ROTATIONS = setOf(0, 90, 180, 270)
    }
}
