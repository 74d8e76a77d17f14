/*
 * Names three smart-table readiness levels, ordered from ATTENTION up to VISION_GUIDE_READY.
 */
package com.talnetor

enum class BilliardHutchSmartTableReadinessLevel {
    ATTENTION,
    CONNECTED,
    VISION_GUIDE_READY
}
