/*
 * Immutable snapshot of the streaming studio screen, grouping live status, destination, camera,
 * microphone, AI and destination readiness, preflight result, music guard readings and audio
 * levels; orientation and bitrate may be null.
 */
package com.talnetor

data class PremiumStreamStudioState(
    val isStreaming: Boolean,
    val streamStatus: String,
    val destinationName: String,
    val selectedOrientation: StreamOrientationChoice?,
    val preflightReady: Boolean,
    val preflightNextAction: String,
    val cameraReady: Boolean,
    val microphoneReady: Boolean,
    val aiReady: Boolean,
    val destinationReady: Boolean,
    val musicGuardEnabled: Boolean,
    val musicGuardStatus: String,
    val outgoingAudioLabel: String,
    val voiceConfidence: Float,
    val musicRisk: Float,
    val microphoneLevel: Float,
    val bitrateKbps: Int?
)
