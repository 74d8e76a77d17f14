/*
 * Immutable match snapshot whose defaults describe an unstarted, offline match on rack 1 with zero
 * scores and no shot-clock value; changes are made by building a new value with copy.
 */
package com.talnetor

data class HutchVisionMatchState(
    val started: Boolean = false,
    val ended: Boolean = false,
    val rackNumber: Int = 1,
    val playerOneScore: Int = 0,
    val playerTwoScore: Int = 0,
    val shotClockSeconds: Int? = null,
    val shotClockRunning: Boolean = false,
    val liveState: HutchVisionLiveState = HutchVisionLiveState.OFFLINE,
    val directorRequested: Boolean = false,
    val highlightCount: Int = 0
)
