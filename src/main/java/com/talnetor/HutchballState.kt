/*
 * Holds game state: by default all fifteen balls remain, inning is one, and turn defaults to the
 * breakerRole of whichever config is passed.
 */
package com.talnetor

data class HutchballState(
    val config: HutchballConfig = HutchballConfig(),
    val remainingBalls: Set<Int> = (1..15).toSet(),
    val turn: HutchballRole = config.breakerRole,
    val ballInHandFor: HutchballRole? = null,
    val winner: HutchballRole? = null,
    val inning: Int = 1
)
