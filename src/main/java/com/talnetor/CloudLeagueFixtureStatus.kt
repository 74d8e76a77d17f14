/*
 * Lists the lifecycle states a league fixture can be in, from draft to cancelled.
 */
package com.talnetor

enum class CloudLeagueFixtureStatus {
    DRAFT,
    SCHEDULED,
    LINEUP_OPEN,
    READY,
    COMPLETE,
    CANCELLED,
}
