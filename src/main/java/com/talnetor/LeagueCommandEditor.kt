package com.talnetor

/**
 * The setup panel's editor kinds.
 */
enum class LeagueCommandEditor {
    SEASON,
    DIVISION,
    VENUE
}
