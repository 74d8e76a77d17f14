/*
 * Sums a gate list into counts and a readiness flag, and finds the first failing gate, whose
 * detail and key set the suggested next step.
 */
package com.talnetor

data class RealEightBallLaunchReadinessReport(
    val gates: List<RealEightBallLaunchGate>
) {
    val readyCount: Int get() = gates.count { it.ready }
    val totalCount: Int get() = gates.size
    val blockingCount: Int get() = totalCount - readyCount
    /**
     * An empty gate list is never ready, even though its blocking count is zero.
     */
    val isReady: Boolean get() = gates.isNotEmpty() && blockingCount == 0
    val firstBlockingGate: RealEightBallLaunchGate? get() = gates.firstOrNull { !it.ready }
    val nextAction: String? get() = firstBlockingGate?.detail
    /**
     * Roster failures lead to join requests and schedule failures to the schedule center, as does
     * full readiness; every other failure returns to setup. The result is null only for an empty
     * gate list.
     */
    val operatorAction: RealEightBallLaunchAction?
        get() = when {
            isReady -> RealEightBallLaunchAction.OPEN_SCHEDULE_CENTER
            firstBlockingGate?.key == "roster" -> RealEightBallLaunchAction.OPEN_JOIN_REQUESTS
            firstBlockingGate?.key == "schedule" -> RealEightBallLaunchAction.OPEN_SCHEDULE_CENTER
            firstBlockingGate != null -> RealEightBallLaunchAction.RETURN_TO_LEAGUE_SETUP
            else -> null
        }
}
