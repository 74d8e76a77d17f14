/*
 * Lists the event kinds a vision event can carry during a match.
 */
package com.talnetor

enum class HutchVisionEventType {
    MATCH_START,
    MATCH_END,
    RACK_START,
    RACK_END,
    SCORE_CHANGE,
    SHOT_CLOCK_START,
    SHOT_CLOCK_PAUSE,
    SHOT_CLOCK_EXPIRED,
    HIGHLIGHT,
    DIRECTOR_REQUEST,
    LIVE_STATE_CHANGE
}
