package com.talnetor

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Bundles what stopStream needs into one callable. The MutableState fields are shared holders, so
 * stopStream's writes reach the same state the screen reads.
 */
private class StopStreamAction(
    private val streamingEngine: StreamingEngine,
    private val context: Context,
    private val sessionClient: BilliardHutchLiveSessionClient,
    private val sessionEnding: MutableState<Boolean>,
    private val currentSession: MutableState<BilliardHutchLiveSession?>,
    private val riskStabilizer: RiskStabilizer,
    private val sessionStarting: MutableState<Boolean>,
    private val streamStatus: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val audioLevel: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        stopStream(
            streamingEngine = streamingEngine,
            context = context,
            sessionClient = sessionClient,
            sessionEnding = sessionEnding,
            currentSession = currentSession,
            riskStabilizer = riskStabilizer,
            sessionStarting = sessionStarting,
            streamStatus = streamStatus,
            statusMessage = statusMessage,
            audioLevel = audioLevel,
        )
    }
}
