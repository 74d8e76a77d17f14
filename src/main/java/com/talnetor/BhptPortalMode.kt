/*
 * Lists the eleven portal modes as a fixed enum, with ordinals following declaration order.
 */
package com.talnetor

enum class BhptPortalMode {
    HOME,
    TOUR_COMMAND,
    ROAD_TO_TOUR,
    OFFICIAL_SCHEDULE,
    RANKINGS,
    EVENT_LADDER,
    Q_SCHOOL,
    TOUR_CARD_PATH,
    TOUR_CARD_ROSTER,
    WORLD_PATHWAY,
    WORLD_FIELD
}
