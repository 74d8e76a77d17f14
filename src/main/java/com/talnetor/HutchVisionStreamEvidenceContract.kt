/*
 * Pure functions that open and close live-stream segments in an immutable state and then measure
 * them against a match window. startLive only appends a segment when the last one is closed, and
 * endLive only closes the last one; each returns a new copy. measuredEvidence clips every segment
 * to the window to total streamed time, camera coverage and unexpected ends.
 */
package com.talnetor

import kotlin.math.roundToInt

object HutchVisionStreamEvidenceContract {
    fun startLive(
        state: HutchVisionStreamEvidenceState,
        atMs: Long,
        cameraActive: Boolean
    ): HutchVisionStreamEvidenceState {
        if (atMs <= 0L) throw IllegalArgumentException("LIVE START TIME REQUIRED")
        // A repeated start while the last segment is still open returns the state unchanged; the
        // isNotEmpty check is needed because lastOrNull gives null on an empty list, which would
        // otherwise also look open.
        if (state.segments.lastOrNull()?.endedAtMs == null && state.segments.isNotEmpty()) {
            return state
        }

        return state.copy(
            segments = state.segments + HutchVisionStreamSegment(
                startedAtMs = atMs,
                endedAtMs = null,
                cameraActive = cameraActive
            )
        )
    }

    fun endLive(
        state: HutchVisionStreamEvidenceState,
        atMs: Long,
        unexpected: Boolean
    ): HutchVisionStreamEvidenceState {
        if (atMs <= 0L) throw IllegalArgumentException("LIVE END TIME REQUIRED")
        // Nothing to close when there are no segments or the last one already has an end, so a
        // duplicate end is ignored.
        val open = state.segments.lastOrNull() ?: return state
        if (open.endedAtMs != null) return state

        // An end earlier than the start is pulled up to the start, e.g. start 5000 and atMs 4000
        // closes at 5000, so a segment's length is never negative.
        val safeEnd = atMs.coerceAtLeast(open.startedAtMs)
        val closed = open.copy(endedAtMs = safeEnd)
        val updatedSegments = state.segments.dropLast(1) + closed
        return state.copy(
            segments = updatedSegments,
            unexpectedInterruptionAtMs = if (unexpected) {
                state.unexpectedInterruptionAtMs + safeEnd
            } else {
                state.unexpectedInterruptionAtMs
            }
        )
    }

    fun measuredEvidence(
        state: HutchVisionStreamEvidenceState,
        matchStartedAtMs: Long,
        matchEndedAtMs: Long,
        nowMs: Long = matchEndedAtMs
    ): HutchVisionMeasuredEvidence {
        // A match end that is not after the start falls back to nowMs, clamped to the start; e.g.
        // start 1000, end 0, now 4000 gives end 4000 and a 3000 ms duration.
        val end = matchEndedAtMs.takeIf { it > matchStartedAtMs } ?: nowMs.coerceAtLeast(matchStartedAtMs)
        val matchDuration = (end - matchStartedAtMs).coerceAtLeast(0L)
        if (matchStartedAtMs <= 0L || matchDuration <= 0L) {
            return HutchVisionMeasuredEvidence(0L, 0L, 0, 0)
        }

        var streamed = 0L
        var streamedWithCamera = 0L
        for (segment in state.segments) {
            // A still-open segment counts up to nowMs and is then clipped to the window.
            val segmentEnd = segment.endedAtMs ?: nowMs
            val start = maxOf(segment.startedAtMs, matchStartedAtMs)
            val finish = minOf(segmentEnd, end)
            val overlap = (finish - start).coerceAtLeast(0L)
            streamed += overlap
            if (segment.cameraActive) streamedWithCamera += overlap
        }

        // Only camera-active overlap counts, so 1500 camera ms out of a 3000 ms window gives 50.
        val coverage = if (matchDuration > 0L) {
            ((streamedWithCamera.toDouble() / matchDuration.toDouble()) * 100.0)
                .roundToInt()
                .coerceIn(0, 100)
        } else {
            0
        }
        // Inclusive bounds, so an interruption exactly at the start or end counts.
        val interruptions = state.unexpectedInterruptionAtMs.count {
            it in matchStartedAtMs..end
        }

        return HutchVisionMeasuredEvidence(
            scheduledDurationMs = matchDuration,
            streamedDurationMs = streamed.coerceAtMost(matchDuration),
            cameraCoveragePercent = coverage,
            unexplainedInterruptions = interruptions
        )
    }
}
