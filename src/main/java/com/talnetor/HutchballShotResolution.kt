/*
 * Holds one shot's outcome: the resulting state, the required first ball, foul details, whether
 * the shooter continues, and whether the game was won.
 */
package com.talnetor

data class HutchballShotResolution(
    val state: HutchballState,
    val requiredFirstBall: Int,
    val foul: Boolean,
    val foulReason: String? = null,
    val shooterContinues: Boolean,
    val hutchBallSpotted: Boolean,
    val wonGame: Boolean
)
