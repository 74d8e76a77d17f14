/*
 * Holds one ducking auto-correct status with its state, requested gain, optional measured gain and
 * message; idle() gives the starting value with unity requested gain.
 */
package com.talnetor

data class DuckingAutoCorrectUpdate(
    val state: DuckingAutoCorrectState,
    val requestedGain: Float,
    val measuredGain: Float? = null,
    val message: String
) {
    companion object {
        fun idle(): DuckingAutoCorrectUpdate {
            return DuckingAutoCorrectUpdate(
                state = DuckingAutoCorrectState.IDLE,
                requestedGain = 1f,
                measuredGain = null,
                message = "Ducking auto-correct ready"
            )
        }
    }
}
