/*
 * Names the three screens a readiness report can send the operator to.
 */
package com.talnetor

enum class RealEightBallLaunchAction {
    RETURN_TO_LEAGUE_SETUP,
    OPEN_JOIN_REQUESTS,
    OPEN_SCHEDULE_CENTER
}
