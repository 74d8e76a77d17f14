/*
 * Sits in the encoder's audio path as a custom effect. Each PCM buffer is downmixed to mono for a
 * level meter and the sample callback, then scaled in place by the outgoing gain. A requested
 * reduction between mute and full volume is checked by measuring the output-to-input RMS ratio
 * over several buffers. If that ratio stays above the request plus a tolerance, the gain is
 * reapplied once, then output falls back to mute, with each stage reported through
 * onDuckingAutoCorrectChanged. Gain requests from setOutputGain or setMuted reach process through
 * volatile fields, while the ramp and verification counters are changed only inside process.
 */
package com.talnetor

import com.pedro.encoder.input.audio.CustomAudioEffect
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

class MusicGuardAudioEffect(
    private val sampleRate: Int,
    private val isStereo: Boolean,
    private val onLevelChanged: (Float) -> Unit,
    private val onAudioSamples: (ShortArray, Int, Int) -> Unit,
    private val onDuckingAutoCorrectChanged: (DuckingAutoCorrectUpdate) -> Unit = {}
) : CustomAudioEffect() {

    // Gain the caller asked for; process reads it on every buffer and ramps toward it from
    // appliedOutgoingGain.
    @Volatile
    private var targetOutgoingGain: Float = NORMAL_GAIN

    // Gain the previous buffer ended on, which is the start point of the next ramp.
    private var appliedOutgoingGain: Float = NORMAL_GAIN

    // One-shot flag that makes the next buffer use the target for every sample instead of ramping;
    // applyOutgoingGain clears it.
    @Volatile
    private var forceImmediateGain: Boolean = false

    // Gain whose verification failed and ended in a safety mute; while it is set, a repeat request
    // for that gain keeps the output muted.
    @Volatile
    private var safetyMutedRequestedGain: Float? = null

    @Volatile
    private var verificationTargetGain: Float? = null

    @Volatile
    private var lastVerifiedGain: Float? = null

    // Increased on each new verification request or cancellation; verifyOutgoingDucking compares
    // it with activeVerificationRequestId to reset its counters.
    @Volatile
    private var verificationRequestId: Long = 0L

    private var activeVerificationRequestId: Long = -1L
    private var settlingBuffersRemaining: Int = 0
    private var measuredGainTotal: Float = 0.0f
    private var measuredBufferCount: Int = 0
    private var correctionAttempts: Int = 0
    private var waitingForAudioReported: Boolean = false

    val outputGain: Float get() = targetOutgoingGain

    val isMuted: Boolean
        get() = targetOutgoingGain <= 0.001f

    // For example, setOutputGain(0.25f) clamps to 0.25 and qualifies for verification. Unless 0.25
    // was already verified or is already being verified, it starts a new request and reports
    // VERIFYING. A gain of 0 or 1, or verifyReduction false, cancels verification instead.
    fun setOutputGain(gain: Float, verifyReduction: Boolean = true) {
        val requestedGain = gain.coerceIn(MUTE_GAIN, NORMAL_GAIN)
        val shouldVerifyReduction = verifyReduction && requestedGain > MUTE_GAIN && requestedGain < NORMAL_GAIN
        val latchedSafetyGain = safetyMutedRequestedGain

        // Requesting again the gain that was safety-muted does not lift the mute.
        if (shouldVerifyReduction && latchedSafetyGain != null && gainsMatch(requestedGain, latchedSafetyGain)) {
            targetOutgoingGain = MUTE_GAIN
            return
        }

        // Any different gain clears the latch so the requested level takes effect.
        if (latchedSafetyGain != null && !gainsMatch(requestedGain, latchedSafetyGain)) {
            safetyMutedRequestedGain = null
        }

        // Muting skips the ramp, so the next buffer is silent from its first sample.
        if (requestedGain <= MUTE_GAIN) {
            forceImmediateGain = true
        }
        targetOutgoingGain = requestedGain

        if (!shouldVerifyReduction) {
            cancelVerification()
            return
        }

        val existingTarget = verificationTargetGain
        if (existingTarget == null || !gainsMatch(existingTarget, requestedGain)) {
            val verifiedGain = lastVerifiedGain
            if (verifiedGain == null || !gainsMatch(verifiedGain, requestedGain)) {
                lastVerifiedGain = null
                verificationTargetGain = requestedGain
                verificationRequestId += 1L
                publishAutoCorrectUpdate(
                    state = DuckingAutoCorrectState.VERIFYING,
                    requestedGain = requestedGain,
                    measuredGain = null,
                    message = "Checking outgoing audio reduction"
                )
            }
        }
    }

    fun setMuted(muted: Boolean) {
        setOutputGain(if (muted) MUTE_GAIN else NORMAL_GAIN, verifyReduction = false)
    }

    override fun process(pcmBuffer: ByteArray): ByteArray {
        val channels = if (isStereo) 2 else 1
        val bytesPerFrame = 2 * channels
        // Each frame holds one interleaved 16-bit sample per channel; a trailing partial frame is
        // left out of metering but is still scaled in applyOutgoingGain.
        val frameCount = pcmBuffer.size / bytesPerFrame

        if (frameCount <= 0) return pcmBuffer

        val samples = ShortArray(frameCount)
        var byteIndex = 0
        var sumSquares = 0.0

        for (frame in 0 until frameCount) {
            var monoValue = 0
            for (channel in 0 until channels) {
                if (byteIndex + 1 < pcmBuffer.size) {
                    val low = pcmBuffer[byteIndex].toInt() and 0xff
                    val high = pcmBuffer[byteIndex + 1].toInt()
                    // Little-endian decode: low 0xFE with high 0xFF gives 0xFFFE, which toShort
                    // turns into -2.
                    val sampleValue = ((high shl 8) or low).toShort().toInt()
                    monoValue += sampleValue
                    byteIndex += 2
                }
            }
            // Stereo samples are averaged, e.g. 1000 and -3000 give -1000.
            val averagedSample = (monoValue / channels).coerceIn(-32768, 32767).toShort()
            samples[frame] = averagedSample
            val normalized = averagedSample / 32767.0
            sumSquares += normalized * normalized
        }

        val rms = sqrt(sumSquares / frameCount).toFloat()
        // Scaled by four, so an RMS of a quarter of full scale already reads as full level;
        // quieter input scales linearly, e.g. 0.1 gives 0.4.
        val level = (rms * 4.0f).coerceIn(0f, 1f)
        onLevelChanged(level)
        onAudioSamples(samples, samples.size, sampleRate)

        // Metering and the sample callback see the signal before gain; only the returned buffer is
        // reduced, in place.
        val gainMeasurement = applyOutgoingGain(pcmBuffer, targetOutgoingGain)
        verifyOutgoingDucking(gainMeasurement)
        return pcmBuffer
    }

    private fun applyOutgoingGain(pcmBuffer: ByteArray, targetGain: Float): GainMeasurement {
        val shouldForceGain = forceImmediateGain
        if (shouldForceGain) forceImmediateGain = false

        // At full volume with nothing forced, the buffer passes through untouched and no
        // measurement is made.
        if (appliedOutgoingGain == NORMAL_GAIN && targetGain == NORMAL_GAIN && !shouldForceGain) {
            return GainMeasurement(inputRms = 0.0, measuredGain = null)
        }

        val sampleCount = pcmBuffer.size / 2
        if (sampleCount <= 0) {
            appliedOutgoingGain = targetGain
            return GainMeasurement(inputRms = 0.0, measuredGain = null)
        }

        var byteIndex = 0
        var inputSumSquares = 0.0
        var outputSumSquares = 0.0

        while (byteIndex + 1 < pcmBuffer.size) {
            val sampleIndex = byteIndex / 2
            // sampleCount counts interleaved samples, so the ramp runs across both channels. Going
            // from 1.0 to 0.25 over 4 samples gives 0.8125, 0.625, 0.4375 and then 0.25, ending
            // exactly on the target.
            val ramp = (sampleIndex + 1).toFloat() / sampleCount.toFloat()
            val currentGain = if (shouldForceGain) {
                targetGain
            } else {
                appliedOutgoingGain + ((targetGain - appliedOutgoingGain) * ramp)
            }

            val low = pcmBuffer[byteIndex].toInt() and 0xff
            val high = pcmBuffer[byteIndex + 1].toInt()
            val originalSample = ((high shl 8) or low).toShort().toInt()
            val scaledSample = (originalSample * currentGain)
                .roundToInt()
                .coerceIn(-32768, 32767)

            inputSumSquares += originalSample.toDouble() * originalSample.toDouble()
            outputSumSquares += scaledSample.toDouble() * scaledSample.toDouble()

            pcmBuffer[byteIndex] = (scaledSample and 0xff).toByte()
            pcmBuffer[byteIndex + 1] = ((scaledSample shr 8) and 0xff).toByte()
            byteIndex += 2
        }

        appliedOutgoingGain = targetGain

        val inputRms = sqrt(inputSumSquares / sampleCount.toDouble())
        // The square root of the output-to-input energy ratio is the effective amplitude gain.
        // Buffers whose input RMS is under 96 sample units yield null, so near-silence gives no
        // verdict.
        val measuredGain = if (inputRms >= MINIMUM_VERIFICATION_INPUT_RMS && inputSumSquares > 0.0) {
            sqrt(outputSumSquares / inputSumSquares).toFloat()
        } else {
            null
        }

        return GainMeasurement(inputRms = inputRms, measuredGain = measuredGain)
    }

    private fun verifyOutgoingDucking(measurement: GainMeasurement) {
        val requestedGain = verificationTargetGain ?: return
        val requestId = verificationRequestId

        // A new request id restarts settling, averaging and the correction count.
        if (activeVerificationRequestId != requestId) {
            activeVerificationRequestId = requestId
            settlingBuffersRemaining = SETTLING_BUFFERS
            measuredGainTotal = 0.0f
            measuredBufferCount = 0
            correctionAttempts = 0
            waitingForAudioReported = false
        }

        val measuredGain = measurement.measuredGain
        // Quiet buffers neither count toward the average nor use up settling, and the waiting
        // message is sent once per request.
        if (measuredGain == null) {
            if (!waitingForAudioReported) {
                waitingForAudioReported = true
                publishAutoCorrectUpdate(
                    state = DuckingAutoCorrectState.VERIFYING,
                    requestedGain = requestedGain,
                    measuredGain = null,
                    message = "Checking ducking - waiting for room audio"
                )
            }
            return
        }

        // The first buffer with a usable measurement after a request is skipped.
        if (settlingBuffersRemaining > 0) {
            settlingBuffersRemaining -= 1
            return
        }

        measuredGainTotal += measuredGain
        measuredBufferCount += 1

        if (measuredBufferCount < VERIFICATION_BUFFERS) return

        val averageMeasuredGain = measuredGainTotal / measuredBufferCount.toFloat()
        // For a request of 0.06 the limit is 0.085; for 0.25 it is 0.30.
        val duckingTolerance = if (requestedGain <= STRONG_DUCK_GAIN) 0.025f else 0.05f
        val maximumAllowedGain = requestedGain + duckingTolerance

        if (averageMeasuredGain <= maximumAllowedGain) {
            // The request is cleared only if no newer one arrived while this buffer was being
            // processed.
            if (verificationRequestId == requestId) {
                verificationTargetGain = null
                lastVerifiedGain = requestedGain
            }
            publishAutoCorrectUpdate(
                state = DuckingAutoCorrectState.VERIFIED,
                requestedGain = requestedGain,
                measuredGain = averageMeasuredGain,
                message = "Ducking verified - outgoing ${(averageMeasuredGain * 100f).roundToInt()}%"
            )
            return
        }

        // With MAX_CORRECTION_ATTEMPTS at 1, a failure gets one retry: the gain is forced again
        // with no settling buffer, and three fresh buffers are averaged.
        if (correctionAttempts < MAX_CORRECTION_ATTEMPTS) {
            correctionAttempts += 1
            settlingBuffersRemaining = 0
            measuredGainTotal = 0.0f
            measuredBufferCount = 0
            forceImmediateGain = true
            targetOutgoingGain = requestedGain
            publishAutoCorrectUpdate(
                state = DuckingAutoCorrectState.CORRECTING,
                requestedGain = requestedGain,
                measuredGain = averageMeasuredGain,
                message = "Correcting audio - reapplying ducking"
            )
            return
        }

        // A second failure mutes the output and latches the requested gain until a different gain
        // is requested.
        targetOutgoingGain = MUTE_GAIN
        forceImmediateGain = true
        safetyMutedRequestedGain = requestedGain
        verificationTargetGain = null
        lastVerifiedGain = null
        publishAutoCorrectUpdate(
            state = DuckingAutoCorrectState.SAFETY_MUTED,
            requestedGain = requestedGain,
            measuredGain = averageMeasuredGain,
            message = "Safety mute activated - ducking did not verify"
        )
    }

    private fun cancelVerification() {
        // Idle is published only when a verification was pending or completed, so repeated
        // full-volume or mute requests send nothing.
        val hadActiveVerification = verificationTargetGain != null || lastVerifiedGain != null
        verificationTargetGain = null
        lastVerifiedGain = null
        verificationRequestId += 1L
        if (hadActiveVerification) {
            onDuckingAutoCorrectChanged(DuckingAutoCorrectUpdate.idle())
        }
    }

    private fun publishAutoCorrectUpdate(
        state: DuckingAutoCorrectState,
        requestedGain: Float,
        measuredGain: Float?,
        message: String
    ) {
        onDuckingAutoCorrectChanged(
            DuckingAutoCorrectUpdate(
                state = state,
                requestedGain = requestedGain,
                measuredGain = measuredGain,
                message = message
            )
        )
    }

    // An absolute difference within 0.001 counts as the same gain, so float rounding does not
    // split equal requests.
    private fun gainsMatch(left: Float, right: Float): Boolean = abs(left - right) <= GAIN_COMPARISON_TOLERANCE

    private data class GainMeasurement(val inputRms: Double, val measuredGain: Float?)

    companion object {
        const val STRONG_DUCK_GAIN = 0.06f
        const val LIGHT_DUCK_GAIN = 0.25f
        const val MUTE_GAIN = 0.0f
        const val NORMAL_GAIN = 1.0f

        private const val VERIFICATION_BUFFERS = 3
        private const val SETTLING_BUFFERS = 1
        private const val MAX_CORRECTION_ATTEMPTS = 1
        private const val MINIMUM_VERIFICATION_INPUT_RMS = 96.0
        private const val GAIN_COMPARISON_TOLERANCE = 0.001f
    }
}
