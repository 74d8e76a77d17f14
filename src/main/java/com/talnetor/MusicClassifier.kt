/*
 * Runs a MediaPipe audio classifier in streaming mode over mono PCM chunks. The constructor loads
 * the bundled model once. classifySamples wraps each chunk with its sample rate and a strictly
 * increasing timestamp, then submits it asynchronously. Results come back through the result
 * listener, where processResult keeps the five best categories for onResult. Load failures,
 * per-chunk failures and listener errors are logged and passed to onError as text, and while the
 * classifier is null classifySamples returns without work.
 */
package com.talnetor

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.tasks.audio.audioclassifier.AudioClassifier
import com.google.mediapipe.tasks.audio.audioclassifier.AudioClassifierResult
import com.google.mediapipe.tasks.audio.core.RunningMode
import com.google.mediapipe.tasks.components.containers.AudioData
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.core.BaseOptions

class MusicClassifier(
    context: Context,
    private val onResult: (List<Category>) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * Stays null if model loading throws, and close resets it to null; isReady and classifySamples
     * both depend on it.
     */
    private var audioClassifier: AudioClassifier? = null
    private var lastTimestamp = 0L

    init {
        try {
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath("audio_classifier.tflite")
                .build()

            // Keeps at most five categories per result and drops any category scoring under 0.20
            // before processResult sees it.
            val options = AudioClassifier.AudioClassifierOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.AUDIO_STREAM)
                .setMaxResults(5)
                .setScoreThreshold(0.20f)
                .setResultListener { result -> processResult(result) }
                .setErrorListener { error ->
                    val message = error.message ?: "Unknown audio-classifier error"
                    Log.e(TAG, message, error)
                    onError(message)
                }
                .build()

            audioClassifier = AudioClassifier.createFromOptions(context.applicationContext, options)
            Log.d(TAG, "Audio classifier loaded successfully")
        } catch (error: Exception) {
            val message = error.message ?: "Could not load the audio-classifier model"
            Log.e(TAG, message, error)
            onError(message)
        }
    }

    fun classifySamples(samples: ShortArray, samplesRead: Int, sampleRate: Int) {
        val classifier = audioClassifier ?: return
        if (samplesRead <= 0) return

        try {
            val audioFormat = AudioData.AudioDataFormat.builder()
                .setNumOfChannels(1)
                .setSampleRate(sampleRate)
                .build()
            val audioData = AudioData.create(audioFormat, samplesRead)
            audioData.load(samples)

            // Keep timestamps strictly increasing between classifyAsync calls.
            val now = SystemClock.uptimeMillis()
            // For example, if two chunks arrive in the same millisecond at uptime 5000, the first
            // gets 5000 and the second 5001.
            lastTimestamp = if (now > lastTimestamp) now else lastTimestamp + 1L
            classifier.classifyAsync(audioData, lastTimestamp)
        } catch (error: Exception) {
            val message = error.message ?: "Audio classification failed"
            Log.e(TAG, message, error)
            onError(message)
        }
    }

    /**
     * Merges the categories of every classification head into one list and re-sorts by score, so
     * the five kept are the best overall, not just the first head's.
     */
    private fun processResult(result: AudioClassifierResult) {
        val categories = result.classificationResults()
            .flatMap { it.classifications() }
            .flatMap { it.categories() }
            .sortedByDescending { it.score() }
            .take(5)
        onResult(categories)
    }

    val isReady: Boolean get() = audioClassifier != null

    /**
     * After this, classifySamples returns at once, and a repeated call finds null and does
     * nothing.
     */
    fun close() {
        audioClassifier?.close()
        audioClassifier = null
    }

    companion object {
        private const val TAG = "MusicClassifier"
    }
}
