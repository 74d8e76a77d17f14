/*
 * Shares one StreamingEngine among screens and fans its callbacks out to whichever screens are
 * attached. engine() builds the engine lazily, and attachUi and detachUi edit the listener list.
 * deliverStatus filters engine status into phase and the last delivered text. releaseIfIdle posts
 * a deferred check that tears the engine down and resets both.
 */
package com.talnetor

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide owner of the streaming engine and the live session it publishes, so a stream keeps
 * running after the stream screen leaves composition. Screens attach [UiCallbacks] while shown and
 * detach them on dispose; the engine is released only when it is idle and no screen is attached
 * ([BilliardHutchStreamLifecycle.canRelease]). Engine status passes through
 * [BilliardHutchStreamLifecycle.onEngineStatus] before it reaches the screens. Call from the main
 * thread; audio callbacks arrive on the audio thread.
 */
object BilliardHutchStreamingSessionManager {
    /**
     * What an attached screen is told: the delivered status text, the microphone level, the
     * outgoing audio samples (for the music guard) and ducking auto-correct updates.
     */
    class UiCallbacks(
        val onStatusChanged: (String) -> Unit,
        val onAudioLevelChanged: (Float) -> Unit = {},
        val onAudioSamples: (ShortArray, Int, Int) -> Unit = { _, _, _ -> },
        val onDuckingAutoCorrectChanged: (DuckingAutoCorrectUpdate) -> Unit = {}
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    private var engine: StreamingEngine? = null
    /**
     * Copy-on-write because the audio callbacks read it off the main thread while screens attach
     * and detach; each fan-out also walks a toList snapshot.
     */
    private val attached = CopyOnWriteArrayList<UiCallbacks>()

    var phase: BilliardHutchStreamPhase = BilliardHutchStreamPhase.IDLE
        private set

    var lastStatus: String = "Offline"
        private set

    /** The back-end session the engine publishes to, kept while the screen is away. */
    var activeSession: BilliardHutchLiveSession? = null

    val isStreaming: Boolean
        get() = engine?.isStreaming == true

    /** The one engine of this process, made on first use. */
    fun engine(context: Context): StreamingEngine = engine ?: StreamingEngine(
        context.applicationContext,
        onStatusChanged = ::deliverStatus,
        onAudioLevelChanged = { level -> attached.toList().forEach { it.onAudioLevelChanged(level) } },
        onAudioSamples = { samples, read, rate -> attached.toList().forEach { it.onAudioSamples(samples, read, rate) } },
        onDuckingAutoCorrectChanged = { update -> attached.toList().forEach { it.onDuckingAutoCorrectChanged(update) } }
    ).also { engine = it }

    /** Attaches a screen and tells it the last delivered status at once. */
    fun attachUi(callbacks: UiCallbacks) {
        // Attaching the same instance twice adds it once but still replays lastStatus.
        if (callbacks !in attached) attached += callbacks
        callbacks.onStatusChanged(lastStatus)
    }

    fun detachUi(callbacks: UiCallbacks) {
        attached -= callbacks
    }

    /**
     * Decided on the next main-loop turn, so a screen that replaces the leaving one in the same
     * frame (QUICK STREAM → ADVANCED STREAM STUDIO) has attached and keeps the same engine.
     */
    fun releaseIfIdle() {
        mainHandler.post {
            // An earlier posted release may already have cleared the engine.
            val current = engine ?: return@post
            if (!BilliardHutchStreamLifecycle.canRelease(current.isStreaming, attached.isNotEmpty())) return@post
            current.release()
            engine = null
            phase = BilliardHutchStreamPhase.IDLE
            // Reset to the same starting values as a fresh process, so the next attaching screen
            // is told Offline.
            lastStatus = "Offline"
        }
    }

    private fun deliverStatus(status: String) {
        val update = BilliardHutchStreamLifecycle.onEngineStatus(phase, status, isStreaming)
        phase = update.phase
        // A null deliveredStatus still advances phase but leaves lastStatus and the screens
        // untouched.
        val delivered = update.deliveredStatus ?: return
        lastStatus = delivered
        attached.toList().forEach { it.onStatusChanged(delivered) }
    }
}
