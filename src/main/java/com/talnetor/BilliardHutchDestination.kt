/*
 * Enumerates seventeen destination constants, with no data or behavior beyond their names and
 * declaration order.
 */
package com.talnetor

enum class BilliardHutchDestination {
    HOME,
    QUICK_STREAM,
    WATCH_LIVE,
    CREATOR_NETWORK,
    MY_MATCH,
    SMART_TABLE,
    HUTCH_VISION,
    HUTCHBALL,
    PLAYER_TEAM_CENTER,
    LEAGUE,
    TOURNAMENTS,
    PRO_TOUR,
    JUNIORS,
    RULEBOOK,
    ACCOUNT_PRIVACY,
    ANALYTICS,
    ADVANCED_STUDIO
}
