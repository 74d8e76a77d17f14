/*
 * Records one shot: its first contact ball, the balls it pocketed, and whether it scratched.
 */
package com.talnetor

data class HutchballShot(
    val firstContactBall: Int?,
    val pocketedBalls: Set<Int> = emptySet(),
    val scratch: Boolean = false,
)
