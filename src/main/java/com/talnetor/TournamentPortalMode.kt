package com.talnetor

/**
 * The destinations of TournamentPortalScreen; the portal saves the chosen one by name.
 */
enum class TournamentPortalMode {
    MENU,
    REAL_TOURNAMENT,
    DIRECTOR_PLAYER_REGISTRATION,
    FIRST_EVENT_ROSTER,
    ROSTER_LOCK,
    FIRST_EVENT_LAUNCH,
    MATCH_CONTROL,
    PLAYER_CREDIT_RECOVERY,
    TV_TABLE_STREAM,
    ADMINISTRATIVE_RESULTS,
    RESULT_CORRECTION,
    RESULTS,
    BRACKET_SIMULATOR,
    MEGA_COMMAND
}
