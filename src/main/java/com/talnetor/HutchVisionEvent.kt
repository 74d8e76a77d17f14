/*
 * Holds one numbered, timestamped vision event for a match, with optional score, rack, shot-clock,
 * highlight and live-state details.
 */
package com.talnetor

data class HutchVisionEvent(
    val matchIdentity: BilliardHutchMatchIdentity,
    val sequence: Int,
    val elapsedRealtimeMs: Long,
    val wallClockMs: Long,
    val type: HutchVisionEventType,
    val actor: HutchVisionActor = HutchVisionActor.NONE,
    val playerOneScore: Int? = null,
    val playerTwoScore: Int? = null,
    val rackNumber: Int? = null,
    val shotClockSeconds: Int? = null,
    val highlightType: HutchVisionHighlightType? = null,
    val liveState: HutchVisionLiveState? = null,
    val note: String = ""
) {
    val matchKey: String
        get() = matchIdentity.canonicalKey

    /**
     * Pads sequence to six digits, e.g. 42 gives "<matchKey>|hv1|000042", so string order follows
     * sequence order up to 999999.
     */
    val eventKey: String
        get() = "$matchKey|hv1|${sequence.toString().padStart(6, '0')}"
}
