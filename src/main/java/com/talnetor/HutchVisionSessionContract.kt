/*
 * Turns a match assignment, an optional table calibration and a vision event timeline into a
 * session state, and uses that state to gate measured verification. validate checks the identity,
 * the player names, the race and each event in order. build requires validate to pass, then folds
 * the timeline through HutchVisionContract.reduce and derives the start, live and verification
 * flags. measuredEvidence takes the start and end times from the timeline for the stream evidence.
 * verification rebuilds the state and passes the evidence to HutchVisionFairPlayContract only when
 * the session is ready.
 */
package com.talnetor

object HutchVisionSessionContract {
    fun build(input: HutchVisionSessionInput): HutchVisionSessionState {
        val validationError = validate(input)
        // Invalid input throws IllegalArgumentException carrying the validation message, so a
        // caller that wants the message without an exception should call validate first.
        require(validationError == null) { validationError ?: "" }
        val key = input.assignment.matchIdentity
        val calibrationReady = input.calibration?.let { HutchVisionContract.validateCalibration(it) == null } == true
        // Events are replayed from an empty state in timeline order, so the resulting state
        // reflects every event.
        val eventState = input.timeline.fold(HutchVisionMatchState()) { state, event -> HutchVisionContract.reduce(state, event) }
        val highlights = input.timeline
            .filter { it.type == HutchVisionEventType.HIGHLIGHT }
            .map { it.eventKey }
        // Any status other than COMPLETE or CANCELLED counts as active.
        val matchActive = input.assignment.status !in setOf(CloudMatchAssignmentStatus.COMPLETE, CloudMatchAssignmentStatus.CANCELLED)
        return HutchVisionSessionState(
            matchIdentity = key,
            calibrationStatus = if (calibrationReady) {
                HutchVisionCalibrationStatus.READY
            } else {
                HutchVisionCalibrationStatus.NOT_CALIBRATED
            },
            matchState = eventState,
            visionEventCount = input.timeline.size,
            highlightEventKeys = highlights,
            canStartMatch = matchActive && !eventState.started && calibrationReady,
            canGoLive = matchActive && !eventState.ended,
            readyForMeasuredVerification = calibrationReady && eventState.started && input.timeline.isNotEmpty(),
            trustMessage = if (calibrationReady) {
                "TABLE CALIBRATED • MANUAL/DIRECTOR RESULT AUTHORITY REMAINS ACTIVE"
            } else {
                "CALIBRATE THE TABLE BEFORE VISION EVIDENCE CAN BE VERIFIED"
            }
        )
    }

    fun validate(input: HutchVisionSessionInput): String? {
        val key = input.assignment.matchIdentity
        if (!key.isComplete) return "MATCH IDENTITY REQUIRED"
        if (input.assignment.playerOneName.isBlank() || input.assignment.playerTwoName.isBlank()) return "BOTH PLAYER NAMES ARE REQUIRED"
        if (input.assignment.raceTo <= 0) return "MATCH RACE IS REQUIRED"
        input.calibration?.let { calibration ->
            HutchVisionContract.validateCalibration(calibration)?.let { return it }
        }
        // The timeline is rebuilt one event at a time, so validateAppend checks each event only
        // against the events before it. The returns inside forEach exit validate itself.
        var timeline = emptyList<HutchVisionEvent>()
        input.timeline.forEach { event ->
            if (event.matchKey != key.canonicalKey) return "VISION EVENT BELONGS TO A DIFFERENT MATCH"
            HutchVisionContract.validateAppend(timeline, event)?.let { return it }
            timeline = timeline + event
        }
        return null
    }

    fun measuredEvidence(
        input: HutchVisionSessionInput,
        streamState: HutchVisionStreamEvidenceState,
        nowMs: Long = System.currentTimeMillis()
    ): HutchVisionMeasuredEvidence {
        require(streamState.matchIdentity.canonicalKey == input.assignment.matchIdentity.canonicalKey) {
            "STREAM EVIDENCE BELONGS TO A DIFFERENT MATCH"
        }
        return HutchVisionStreamEvidenceContract.measuredEvidence(
            state = streamState,
            matchStartedAtMs = input.timeline.firstOrNull { it.type == HutchVisionEventType.MATCH_START }?.wallClockMs ?: 0L,
            matchEndedAtMs = input.timeline.firstOrNull { it.type == HutchVisionEventType.MATCH_END }?.wallClockMs ?: 0L,
            nowMs = nowMs
        )
    }

    fun verification(
        input: HutchVisionSessionInput,
        evidence: HutchVisionMeasuredEvidence
    ): HutchVisionVerificationResult {
        // build throws on invalid input instead of returning NOT_VERIFIED.
        val state = build(input)
        if (!state.readyForMeasuredVerification) {
            return HutchVisionVerificationResult(
                HutchVisionVerificationStatus.NOT_VERIFIED,
                confidencePercent = 0,
                streamedPercent = 0,
                reason = "CALIBRATED ACTIVE VISION SESSION REQUIRED"
            )
        }
        return HutchVisionFairPlayContract.verification(
            HutchVisionVerificationInput(
                scheduledDurationMs = evidence.scheduledDurationMs,
                streamedDurationMs = evidence.streamedDurationMs,
                cameraCoveragePercent = evidence.cameraCoveragePercent,
                calibrationValid = state.calibrationStatus == HutchVisionCalibrationStatus.READY,
                identityComplete = state.matchIdentity.isComplete,
                visionEventCount = state.visionEventCount,
                unexplainedInterruptions = evidence.unexplainedInterruptions
            )
        )
    }
}
