/*
 * Holds game settings; by default LOW breaks and a standard eight ball is used.
 */
package com.talnetor

data class HutchballConfig(
    val breakerRole: HutchballRole = HutchballRole.LOW,
    val ballType: HutchballBallType = HutchballBallType.STANDARD_EIGHT,
)
