/*
 * One rack's outcome, checked by validateRack and aggregated by summarize.
 */
package com.talnetor

data class HutchVisionGhostRackResult(
    val rackNumber: Int,
    val ballsCleared: Int,
    val playerWonRack: Boolean,
    val breakAndRun: Boolean,
    val scratchedOnBreak: Boolean = false
)
