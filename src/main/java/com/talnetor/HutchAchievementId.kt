/*
 * Keys that tie each catalog achievement to its rule; each constant needs a branch in qualifies.
 */
package com.talnetor

enum class HutchAchievementId {
    FIRST_VERIFIED_MATCH,
    TEN_VERIFIED_MATCHES,
    TWENTY_FIVE_STREAM_STREAK,
    BREAK_AND_RUN,
    THREE_BREAK_AND_RUNS,
    SAFETY_MASTER,
    HILL_HILL_ICE,
    REAL_EIGHT_BALL_FINISHER,
    MULTI_DISCIPLINE_PLAYER,
    ONE_HUNDRED_VERIFIED_MATCHES,
    CLEAN_COMPETITION
}
