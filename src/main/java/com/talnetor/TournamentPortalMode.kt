package com.talnetor

/**
 * Private to this file, so only code here can use these modes.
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
