/*
 * Holds the rules for a match event timeline and folds accepted events into match state. Each
 * validator returns the first failing message or null. validateAppend runs validateEvent on the
 * candidate, then checks it against the last event in the timeline. reduce applies one event to
 * the running HutchVisionMatchState. cleanNote and validateCalibration prepare and check input
 * outside the timeline.
 */
package com.talnetor

object HutchVisionContract {
    const val MAX_NOTE_LENGTH = 80
    const val MAX_RACK_NUMBER = 99
    const val MAX_SCORE = 99
    const val MAX_SHOT_CLOCK_SECONDS = 300

    /**
     * Turns tabs and line breaks into spaces, collapses whitespace runs, trims, then cuts to 80
     * characters, so the result passes the note checks in validateEvent.
     */
    fun cleanNote(value: String): String = value.replace(Regex("[\\r\\n\\t]+"), " ").replace(Regex("\\s+"), " ").trim().take(MAX_NOTE_LENGTH)

    fun validateCalibration(calibration: HutchVisionTableCalibration): String? = when {
        calibration.corners.size != 4 -> "SELECT ALL 4 TABLE CORNERS"
        // Corners are normalized camera coordinates, with each axis in 0..1 inclusive.
        calibration.corners.any { it.x !in 0f..1f || it.y !in 0f..1f } -> "TABLE CORNERS MUST BE INSIDE THE CAMERA VIEW"
        calibration.corners.distinct().size != 4 -> "TABLE CORNERS MUST BE UNIQUE"
        else -> null
    }

    fun validateEvent(event: HutchVisionEvent): String? = when {
        !event.matchIdentity.isComplete -> "MATCH IDENTITY REQUIRED"
        event.sequence < 1 -> "EVENT SEQUENCE MUST START AT 1"
        event.elapsedRealtimeMs < 0L -> "EVENT TIME CANNOT BE NEGATIVE"
        event.wallClockMs <= 0L -> "EVENT CLOCK REQUIRED"
        event.note.length > MAX_NOTE_LENGTH -> "EVENT NOTE IS TOO LONG"
        event.note.any { it == '\n' || it == '\r' || it == '\t' } -> "EVENT NOTE MUST BE ONE LINE"
        // Absent scores are skipped here; only SCORE_CHANGE requires both, further down.
        listOfNotNull(event.playerOneScore, event.playerTwoScore).any { it !in 0..MAX_SCORE } -> "SCORE IS OUT OF RANGE"
        // A null rack number makes the let yield null, so the comparison is false and the check
        // passes.
        event.rackNumber?.let { it !in 1..MAX_RACK_NUMBER } == true -> "RACK NUMBER IS OUT OF RANGE"
        event.shotClockSeconds?.let { it !in 0..MAX_SHOT_CLOCK_SECONDS } == true -> "SHOT CLOCK IS OUT OF RANGE"
        event.type == HutchVisionEventType.SCORE_CHANGE && (event.playerOneScore == null || event.playerTwoScore == null) -> "BOTH SCORES REQUIRED"
        event.type == HutchVisionEventType.RACK_START && event.rackNumber == null -> "RACK NUMBER REQUIRED"
        event.type == HutchVisionEventType.RACK_END && event.rackNumber == null -> "RACK NUMBER REQUIRED"
        // Both null and values below 1 fail: null != false is true, 0 gives true, while 30 gives
        // false and passes.
        event.type == HutchVisionEventType.SHOT_CLOCK_START && event.shotClockSeconds?.let { it < 1 } != false -> "SHOT CLOCK VALUE REQUIRED"
        event.type == HutchVisionEventType.SHOT_CLOCK_PAUSE && event.shotClockSeconds == null -> "SHOT CLOCK REMAINING REQUIRED"
        event.type == HutchVisionEventType.HIGHLIGHT && event.highlightType == null -> "HIGHLIGHT TYPE REQUIRED"
        event.type == HutchVisionEventType.LIVE_STATE_CHANGE && event.liveState == null -> "LIVE STATE REQUIRED"
        else -> null
    }

    /**
     * Compares the candidate only with the last timeline entry, so earlier entries are taken as
     * already accepted. Equal timestamps are allowed; only going backwards fails.
     */
    fun validateAppend(timeline: List<HutchVisionEvent>, next: HutchVisionEvent): String? {
        validateEvent(next)?.let { return it }
        // An empty timeline must open with sequence 1 of type MATCH_START.
        if (timeline.isEmpty()) return when {
            next.sequence != 1 -> "FIRST EVENT MUST BE SEQUENCE 1"
            next.type != HutchVisionEventType.MATCH_START -> "FIRST EVENT MUST START THE MATCH"
            else -> null
        }
        val previous = timeline.last()
        return when {
            previous.matchKey != next.matchKey -> "EVENT BELONGS TO A DIFFERENT MATCH"
            previous.type == HutchVisionEventType.MATCH_END -> "MATCH IS ALREADY ENDED"
            next.sequence != previous.sequence + 1 -> "EVENT SEQUENCE MUST BE CONTIGUOUS"
            next.elapsedRealtimeMs < previous.elapsedRealtimeMs -> "EVENT TIME MUST MOVE FORWARD"
            next.wallClockMs < previous.wallClockMs -> "EVENT CLOCK MUST MOVE FORWARD"
            next.type == HutchVisionEventType.MATCH_START -> "MATCH HAS ALREADY STARTED"
            else -> null
        }
    }

    /**
     * Returns an updated copy for one event and checks nothing itself; validateAppend holds the
     * rules. The when has no else branch, so every event type needs a case here.
     */
    fun reduce(current: HutchVisionMatchState, event: HutchVisionEvent): HutchVisionMatchState = when (event.type) {
        HutchVisionEventType.MATCH_START -> current.copy(started = true, ended = false)
        // Validated SCORE_CHANGE events carry both scores; the fallbacks keep the current value
        // for either score that is null.
        HutchVisionEventType.SCORE_CHANGE -> current.copy(
            playerOneScore = event.playerOneScore ?: current.playerOneScore,
            playerTwoScore = event.playerTwoScore ?: current.playerTwoScore
        )
        HutchVisionEventType.RACK_START -> current.copy(rackNumber = event.rackNumber ?: current.rackNumber)
        // Leaves rackNumber unchanged; only RACK_START sets it.
        HutchVisionEventType.RACK_END -> current.copy(shotClockRunning = false)
        HutchVisionEventType.SHOT_CLOCK_START -> current.copy(shotClockSeconds = event.shotClockSeconds, shotClockRunning = true)
        HutchVisionEventType.SHOT_CLOCK_PAUSE -> current.copy(shotClockSeconds = event.shotClockSeconds ?: current.shotClockSeconds, shotClockRunning = false)
        HutchVisionEventType.SHOT_CLOCK_EXPIRED -> current.copy(shotClockSeconds = 0, shotClockRunning = false)
        HutchVisionEventType.HIGHLIGHT -> current.copy(highlightCount = current.highlightCount + 1)
        HutchVisionEventType.DIRECTOR_REQUEST -> current.copy(directorRequested = true)
        // Only a LIVE state moves to ENDED; any other live state is kept.
        HutchVisionEventType.MATCH_END -> current.copy(
            ended = true,
            shotClockRunning = false,
            liveState = if (current.liveState == HutchVisionLiveState.LIVE) HutchVisionLiveState.ENDED else current.liveState
        )
        HutchVisionEventType.LIVE_STATE_CHANGE -> current.copy(liveState = event.liveState ?: current.liveState)
    }
}
