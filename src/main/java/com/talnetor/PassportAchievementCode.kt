/*
 * Lists the fixed set of achievement codes that a passport achievement can carry.
 */
package com.talnetor

enum class PassportAchievementCode {
    FIRST_WIN,
    CAMERA_READY,
    FIRST_BREAK_AND_RUN,
    GIANT_KILLER,
    HOT_HAND,
    CENTURY_CLUB,
    TOURNAMENT_CHAMPION,
    REAL8_EARNED_RUNOUT,
    BROADCASTER,
    IRON_STREAM,
    ROAD_WARRIOR,
}
