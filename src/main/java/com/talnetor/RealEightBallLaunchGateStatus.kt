/*
 * The two outcomes of a launch gate: passed, or needs operator action.
 */
package com.talnetor

enum class RealEightBallLaunchGateStatus { READY, ACTION_NEEDED }
