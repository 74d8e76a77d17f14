/*
 * Maps status strings from a streaming engine onto a UI stream phase, and answers session,
 * foreground and release questions. onEngineStatus matches a trimmed status against known
 * prefixes. Using the current phase and whether the engine is streaming, it returns the next phase
 * plus the text to show, with null text when the status is ignored. reconcile repairs a phase that
 * contradicts the engine state, and decideSession weighs a new session against the active one. The
 * functions are pure and share only the phase sets below.
 */
package com.talnetor

// Resolves stream phase transitions from engine status text.
object BilliardHutchStreamLifecycle {
    private const val WARNING_PREFIX = "Warning: "

    /**
     * These phases mean a stream is being published or torn down; they show when publishing has
     * ended or should be reconnecting.
     */
    private val PUBLISHING_PHASES = setOf(
        BilliardHutchStreamPhase.CONNECTING,
        BilliardHutchStreamPhase.LIVE,
        BilliardHutchStreamPhase.RECONNECTING,
        BilliardHutchStreamPhase.STOPPING,
    )

    /**
     * A Live status may promote to LIVE only from these phases; STOPPING is excluded, so a late
     * Live report cannot revive a stream that is shutting down.
     */
    private val LIVE_ACCEPTING_PHASES = setOf(
        BilliardHutchStreamPhase.PREPARING,
        BilliardHutchStreamPhase.CONNECTING,
        BilliardHutchStreamPhase.LIVE,
        BilliardHutchStreamPhase.RECONNECTING,
    )

    /**
     * Only these exact or prefix matches count; any other error text is not terminal and may
     * become a warning in onEngineStatus.
     */
    fun isTerminalFailure(status: String): Boolean {
        val value = status.trim()
        return value == "Error: Streaming server rejected the stream key" ||
            value.startsWith("Error: Connection failed", ignoreCase = true) ||
            value.startsWith("Error: Unable to start livestream", ignoreCase = true) ||
            value == "Error: Invalid streaming server address"
    }

    fun onEngineStatus(
        current: BilliardHutchStreamPhase,
        status: String,
        engineStreaming: Boolean,
    ): BilliardHutchStatusUpdate {
        val value = status.trim()
        // Branches are tried in order, so terminal failures are matched before the generic Error
        // case.
        return when {
            value.startsWith("Stopping stream", ignoreCase = true) ->
                BilliardHutchStatusUpdate(BilliardHutchStreamPhase.STOPPING, value)
            value.startsWith("Connecting", ignoreCase = true) -> {
                // A Connecting report while idle or stopping, with the engine not streaming, is
                // ignored: the phase is kept and the text is null.
                if (!engineStreaming && current in setOf(
                        BilliardHutchStreamPhase.IDLE,
                        BilliardHutchStreamPhase.STOPPING,
                    )
                ) {
                    BilliardHutchStatusUpdate(current, null)
                } else {
                    BilliardHutchStatusUpdate(BilliardHutchStreamPhase.CONNECTING, value)
                }
            }

            value.startsWith("Live", ignoreCase = true) -> when {
                current == BilliardHutchStreamPhase.STOPPING ->
                    BilliardHutchStatusUpdate(current, null)

                current in LIVE_ACCEPTING_PHASES || engineStreaming ->
                    BilliardHutchStatusUpdate(BilliardHutchStreamPhase.LIVE, value)

                else -> BilliardHutchStatusUpdate(current, null)
            }

            value.startsWith("Reconnecting", ignoreCase = true) -> when {
                engineStreaming || current in PUBLISHING_PHASES ->
                    BilliardHutchStatusUpdate(BilliardHutchStreamPhase.RECONNECTING, value)

                else -> BilliardHutchStatusUpdate(current, null)
            }

            // If the engine still streams, Offline or READY means a dropped link, so the phase
            // moves to RECONNECTING unless it is already stopping; otherwise a publishing phase
            // falls back to IDLE.
            value.equals("Offline", ignoreCase = true) || value.equals("READY", ignoreCase = true) -> when {
                engineStreaming ->
                    BilliardHutchStatusUpdate(
                        if (current == BilliardHutchStreamPhase.STOPPING) {
                            current
                        } else {
                            BilliardHutchStreamPhase.RECONNECTING
                        },
                        value,
                    )

                current in PUBLISHING_PHASES ->
                    BilliardHutchStatusUpdate(BilliardHutchStreamPhase.IDLE, value)

                else -> BilliardHutchStatusUpdate(current, value)
            }

            isTerminalFailure(value) ->
                BilliardHutchStatusUpdate(BilliardHutchStreamPhase.ERROR, value)

            // A non-terminal error while the engine keeps streaming becomes a warning and leaves
            // the phase unchanged, so "Error: timeout" becomes "Warning: timeout".
            value.startsWith("Error", ignoreCase = true) -> if (engineStreaming) {
                BilliardHutchStatusUpdate(current, toWarning(value))
            } else {
                BilliardHutchStatusUpdate(BilliardHutchStreamPhase.ERROR, value)
            }

            else -> BilliardHutchStatusUpdate(current, value)
        }
    }

    /**
     * Only an exact, case-sensitive "Error:" prefix is stripped; any other text keeps its wording
     * after the warning prefix.
     */
    fun toWarning(errorStatus: String): String = WARNING_PREFIX + errorStatus.trim()
        .removePrefix("Error:")
        .trim()

    fun decideSession(
        activeSessionId: String?,
        incomingSessionId: String,
        engineStreaming: Boolean,
    ): BilliardHutchSessionDecision = when {
        // An incoming session that differs from the active one is refused while the engine
        // streams; otherwise it replaces the stale session.
        activeSessionId == null -> BilliardHutchSessionDecision.ACCEPT
        activeSessionId == incomingSessionId -> BilliardHutchSessionDecision.ALREADY_ACTIVE
        engineStreaming -> BilliardHutchSessionDecision.REJECT_ENCODER_OWNED
        else -> BilliardHutchSessionDecision.REPLACE_STALE
    }

    /* Corrects a UI phase that contradicts the engine's streaming state. */
    fun reconcile(
        phase: BilliardHutchStreamPhase,
        engineStreaming: Boolean,
    ): BilliardHutchStreamPhase = when {
        !engineStreaming && phase in PUBLISHING_PHASES -> BilliardHutchStreamPhase.IDLE
        // If the engine is streaming while the UI shows IDLE or ERROR, the stream is treated as
        // one to recover, hence RECONNECTING.
        engineStreaming && phase in setOf(
            BilliardHutchStreamPhase.IDLE,
            BilliardHutchStreamPhase.ERROR,
        ) -> BilliardHutchStreamPhase.RECONNECTING
        else -> phase
    }

    /* Preparing and publishing phases hold the foreground even without a streaming engine. */
    fun shouldHoldForeground(
        phase: BilliardHutchStreamPhase,
        engineStreaming: Boolean,
    ): Boolean = engineStreaming || phase.holdsForeground

    /* Release only when neither the engine is streaming nor a UI is attached. */
    fun canRelease(
        engineStreaming: Boolean,
        uiAttached: Boolean,
    ): Boolean = !engineStreaming && !uiAttached

    /* Terminal failures count as interruptions even while the engine keeps streaming. */
    fun isEvidenceInterruption(
        status: String,
        engineStreaming: Boolean,
    ): Boolean {
        val value = status.trim()
        // Here only Offline counts, not READY, and a non-terminal error counts only once the
        // engine has stopped.
        return value.startsWith("Reconnecting", ignoreCase = true) ||
            value.equals("Offline", ignoreCase = true) ||
            isTerminalFailure(value) ||
            (!engineStreaming && value.startsWith("Error", ignoreCase = true))
    }
}
