/*
 * Captures mono 16-bit microphone audio at 44.1 kHz on a background thread and reports it through
 * two callbacks. start() builds and starts the recorder, then spawns a loop that reads buffers
 * until isRunning is cleared. Each buffer becomes an RMS loudness scaled to 0..1 for
 * onLevelChanged, and a trimmed copy goes to onAudioSamples with its sample count and rate. stop()
 * clears the flag, halts and releases the recorder, and reports a level of 0. The per-buffer
 * callbacks run on the recording thread.
 */
package com.talnetor

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.log10
import kotlin.math.sqrt

class AudioMonitor(
    private val onLevelChanged: (Float) -> Unit,
    private val onAudioSamples: (ShortArray, Int, Int) -> Unit
) {
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null

    /**
     * Volatile so the worker loop sees the false written by stop() on another thread.
     */
    @Volatile
    private var isRunning = false

    fun start() {
        if (isRunning) return

        val sampleRate = 44_100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

        // A result that is not positive means the configuration is unsupported, so a zero level is
        // reported and nothing starts.
        if (minBufferSize <= 0) {
            onLevelChanged(0f)
            return
        }

        // The buffer is twice the minimum size, giving headroom between reads.
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            minBufferSize * 2
        )

        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            onLevelChanged(0f)
            return
        }

        audioRecord = recorder
        isRunning = true
        recorder.startRecording()

        recordingThread = Thread {
            val audioBuffer = ShortArray(minBufferSize)

            while (isRunning) {
                val samplesRead = recorder.read(audioBuffer, 0, audioBuffer.size)
                if (samplesRead > 0) {
                    calculateSoundLevel(audioBuffer, samplesRead)
                    // The copy holds only the valid samples, so the next read cannot overwrite
                    // what the consumer received.
                    onAudioSamples(audioBuffer.copyOf(samplesRead), samplesRead, sampleRate)
                }
            }
        }.apply {
            name = "BilliardHutchAudioMonitor"
            start()
        }
    }

    private fun calculateSoundLevel(
        audioBuffer: ShortArray,
        samplesRead: Int
    ) {
        var sum = 0.0

        for (index in 0 until samplesRead) {
            val sample = audioBuffer[index].toDouble()
            sum += sample * sample
        }

        val rootMeanSquare = sqrt(sum / samplesRead)
        val decibels = if (rootMeanSquare > 0.0) {
            // For example, an RMS of 3277 gives 20·log10(0.1) = -20 dBFS, which displays as
            // (−20+60)/60 ≈ 0.67.
            20.0 * log10(rootMeanSquare / Short.MAX_VALUE.toDouble())
        } else {
            -90.0
        }

        // Maps the range -60 dBFS..0 dBFS onto 0..1
        val displayedLevel = ((decibels + 60.0) / 60.0)
            .coerceIn(0.0, 1.0)
            .toFloat()
        onLevelChanged(displayedLevel)
    }

    fun stop() {
        isRunning = false
        try {
            // Stopping a recorder that is not recording can throw; the exception is swallowed so
            // that release still runs.
            audioRecord?.stop()
        } catch (_: IllegalStateException) {
        }
        recordingThread?.interrupt()
        recordingThread = null
        audioRecord?.release()
        audioRecord = null
        onLevelChanged(0f)
    }

}
