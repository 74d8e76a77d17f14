/*
 * Enumerates twelve entry constants; BilliardHutchHomeAction pairs one with display text.
 */
package com.talnetor

enum class BilliardHutchHomeEntry {
    MY_MATCH,
    GO_LIVE,
    TOURNAMENTS,
    WATCH_LIVE,
    PLAYER_PROFILE,
    LEAGUE,
    RULEBOOK,
    ACCOUNT_PRIVACY,
    PRO_TOUR,
    JUNIORS,
    HUTCHBALL,
    CREATOR_NETWORK
}
