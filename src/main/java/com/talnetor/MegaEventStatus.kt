/*
 * Event stages, each with a display label; HOLD shows "DIRECTOR HOLD".
 */
package com.talnetor

enum class MegaEventStatus(
    val label: String
) {
    REGISTRATION("REGISTRATION"),
    CHECK_IN("CHECK-IN"),
    RUNNING("RUNNING"),
    HOLD("DIRECTOR HOLD"),
    COMPLETE("COMPLETE")
}
