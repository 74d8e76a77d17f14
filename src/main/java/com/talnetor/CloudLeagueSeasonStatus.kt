/*
 * The six states a CloudLeagueSeasonRecord can hold; declaration order sets each ordinal.
 */
package com.talnetor

enum class CloudLeagueSeasonStatus {
    DRAFT,
    REGISTRATION_OPEN,
    ACTIVE,
    PLAYOFFS,
    COMPLETE,
    CANCELLED
}
