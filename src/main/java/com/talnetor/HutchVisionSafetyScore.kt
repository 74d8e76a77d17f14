/*
 * A scoring result: the points, the confirmation flag and a readable breakdown.
 */
package com.talnetor

data class HutchVisionSafetyScore(
    val points: Int,
    val requiresConfirmation: Boolean,
    val explanation: String
)
