/*
 * Five states a match's table assignment can hold, QUEUED through COMPLETE.
 */
package com.talnetor

enum class MegaMatchAssignmentStatus {
    QUEUED,
    CALLED,
    ACTIVE,
    HOLD,
    COMPLETE
}
