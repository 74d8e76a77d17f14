/*
 * Adapts stopStream to a () -> Unit callback, holding the streaming engine, session client, risk
 * stabilizer and the shared session, status, audio-level and orientation states that it tears down
 * or resets.
 */
package com.talnetor

import android.content.Context

import androidx.compose.runtime.MutableState

internal class StopStreamAction(
    private val streamingEngine: StreamingEngine,
    private val context: Context,
    private val sessionClient: BilliardHutchLiveSessionClient,
    private val sessionEnding: MutableState<Boolean>,
    private val currentSession: MutableState<BilliardHutchLiveSession?>,
    private val riskStabilizer: RiskStabilizer,
    private val sessionStarting: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val audioLevel: MutableState<Float>,
    private val orientation: MutableState<StreamOrientationChoice>
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional; the states share types, so their order must match
        // stopStream's parameters exactly.
        stopStream(
            streamingEngine, context, sessionClient, sessionEnding, currentSession, riskStabilizer,
            sessionStarting, status, statusMessage, audioLevel, orientation
        )
    }
}
