/*
 * Pairs a stream phase with the optional delivered status string reported alongside it.
 */
package com.talnetor

data class BilliardHutchStatusUpdate(
    val phase: BilliardHutchStreamPhase,
    val deliveredStatus: String?
)
