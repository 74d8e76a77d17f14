package com.talnetor

import android.os.SystemClock

/**
 * Smooths raw risk results so the reported level only changes after the
 * new level has persisted for its configured delay.
 */
class RiskStabilizer(
    private val highRiskDelayMs: Long = 2_000L,
    private val safeDelayMs: Long = 3_000L,
    private val possibleMusicDelayMs: Long = 1_000L
) {
    /**
     * The level that is reported; it is changed only by update and reset.
     */
    private var stableLevel = CopyrightRiskLevel.SAFE

    /**
     * Each field holds the start time of the current unbroken run of one raw level, or null once a
     * different reading breaks that run.
     */
    private var highRiskStartedAt: Long? = null
    private var possibleMusicStartedAt: Long? = null
    private var safeStartedAt: Long? = null

    fun update(rawResult: CopyrightRiskResult): CopyrightRiskResult {
        val now = SystemClock.elapsedRealtime()

        when (rawResult.riskLevel) {
            CopyrightRiskLevel.HIGH_RISK -> {
                if (highRiskStartedAt == null) {
                    highRiskStartedAt = now
                }

                // A HIGH_RISK reading also starts or extends the possible-music run, so it counts
                // toward the SAFE-to-POSSIBLE_MUSIC delay.
                if (possibleMusicStartedAt == null) {
                    possibleMusicStartedAt = now
                }

                // Any reading other than SAFE breaks the safe run.
                safeStartedAt = null
            }

            CopyrightRiskLevel.POSSIBLE_MUSIC -> {
                // A POSSIBLE_MUSIC reading breaks the high-risk run, so escalation needs unbroken
                // HIGH_RISK readings.
                highRiskStartedAt = null

                if (possibleMusicStartedAt == null) {
                    possibleMusicStartedAt = now
                }

                safeStartedAt = null
            }

            CopyrightRiskLevel.SAFE -> {
                highRiskStartedAt = null
                possibleMusicStartedAt = null

                if (safeStartedAt == null) {
                    safeStartedAt = now
                }
            }
        }

        when (stableLevel) {
            CopyrightRiskLevel.HIGH_RISK -> {
                // From HIGH_RISK the only way down is a full safe run, and it drops straight to
                // SAFE. With the defaults, SAFE readings at 0 ms and 3000 ms give 3000 ≥ 3000, so
                // the level becomes SAFE.
                val durationMs = durationSince(safeStartedAt, now)

                if (durationMs >= safeDelayMs) {
                    stableLevel = CopyrightRiskLevel.SAFE
                }
            }

            CopyrightRiskLevel.POSSIBLE_MUSIC -> {
                val durationMs = durationSince(highRiskStartedAt, now)
                val safeDurationMs = durationSince(safeStartedAt, now)

                // The high-risk condition is checked first, so it wins over clearing.
                stableLevel = when {
                    durationMs >= highRiskDelayMs -> CopyrightRiskLevel.HIGH_RISK
                    safeDurationMs >= safeDelayMs -> CopyrightRiskLevel.SAFE
                    else -> CopyrightRiskLevel.POSSIBLE_MUSIC
                }
            }

            CopyrightRiskLevel.SAFE -> {
                val durationMs = durationSince(highRiskStartedAt, now)
                val possibleDurationMs = durationSince(possibleMusicStartedAt, now)

                // With the defaults, POSSIBLE_MUSIC readings at 0 ms and 1000 ms reach the 1000 ms
                // delay and the level becomes POSSIBLE_MUSIC. A HIGH_RISK run lasting 2000 ms
                // would instead jump straight to HIGH_RISK.
                stableLevel = when {
                    durationMs >= highRiskDelayMs -> CopyrightRiskLevel.HIGH_RISK
                    possibleDurationMs >= possibleMusicDelayMs ->
                        CopyrightRiskLevel.POSSIBLE_MUSIC
                    else -> CopyrightRiskLevel.SAFE
                }
            }
        }

        return createStableResult(rawResult)
    }

    fun reset() {
        stableLevel = CopyrightRiskLevel.SAFE
        highRiskStartedAt = null
        possibleMusicStartedAt = null
        safeStartedAt = null
    }

    /**
     * A null start returns 0, so a broken run qualifies only when its delay is zero or less.
     */
    private fun durationSince(startedAt: Long?, now: Long): Long {
        return startedAt?.let { now - it } ?: 0L
    }

    /**
     * The raw result is copied with its level, status, explanation and mute flag replaced. Muting
     * therefore follows only the stable level.
     */
    private fun createStableResult(
        rawResult: CopyrightRiskResult
    ): CopyrightRiskResult {
        return when (stableLevel) {
            CopyrightRiskLevel.HIGH_RISK -> {
                rawResult.copy(
                    riskLevel = CopyrightRiskLevel.HIGH_RISK,
                    statusText = "COPYRIGHT RISK",
                    explanation = if (
                        rawResult.riskLevel == CopyrightRiskLevel.SAFE
                    ) {
                        "Music level is falling. Waiting before clearing risk."
                    } else {
                        "Sustained music detected. Stream audio should be muted."
                    },
                    shouldMute = true
                )
            }

            CopyrightRiskLevel.POSSIBLE_MUSIC -> {
                rawResult.copy(
                    riskLevel = CopyrightRiskLevel.POSSIBLE_MUSIC,
                    statusText = "POSSIBLE MUSIC",
                    explanation = "Music may be present. Continuing to monitor.",
                    shouldMute = false
                )
            }

            CopyrightRiskLevel.SAFE -> {
                rawResult.copy(
                    riskLevel = CopyrightRiskLevel.SAFE,
                    statusText = "SAFE TO STREAM",
                    explanation = if (
                        rawResult.riskLevel != CopyrightRiskLevel.SAFE
                    ) {
                        "Checking whether music remains present."
                    } else {
                        "No sustained music detected."
                    },
                    shouldMute = false
                )
            }
        }
    }
}
