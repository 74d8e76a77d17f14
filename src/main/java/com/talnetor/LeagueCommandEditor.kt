package com.talnetor

/**
 * Private, so these editor kinds are visible only within this file.
 */
private enum class LeagueCommandEditor {
    SEASON,
    DIVISION,
    VENUE
}
