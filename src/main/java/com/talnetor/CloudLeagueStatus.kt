/*
 * Same six constants as CloudLeagueSeasonStatus, but a distinct, non-interchangeable type.
 */
package com.talnetor

enum class CloudLeagueStatus {
    DRAFT,
    REGISTRATION_OPEN,
    ACTIVE,
    PLAYOFFS,
    COMPLETE,
    CANCELLED
}
