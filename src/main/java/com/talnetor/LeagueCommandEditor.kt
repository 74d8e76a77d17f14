package com.talnetor

/**
 * Private, so these editor kinds are visible only within this file.
 */
enum class LeagueCommandEditor {
    SEASON,
    DIVISION,
    VENUE
}
