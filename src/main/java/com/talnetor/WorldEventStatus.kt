/*
 * Status values held in WorldEventRecord.status, in this fixed declaration order.
 */
package com.talnetor

enum class WorldEventStatus {
    DRAFT,
    ANNOUNCED,
    REGISTRATION_OPEN,
    LIVE,
    COMPLETE,
    CANCELLED
}
