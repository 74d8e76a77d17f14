/*
 * Holds one launch check's key, display text and status; ready is true only for READY.
 */
package com.talnetor

data class RealEightBallLaunchGate(
    val key: String,
    val title: String,
    val detail: String,
    val status: RealEightBallLaunchGateStatus
) {
    val ready: Boolean get() = status == RealEightBallLaunchGateStatus.READY
}
