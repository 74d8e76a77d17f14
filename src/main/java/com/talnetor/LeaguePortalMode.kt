/*
 * Lists the four portal modes: choice, find/join, league center and fair play.
 */
package com.talnetor

enum class LeaguePortalMode {
    CHOICE,
    FIND_JOIN,
    LEAGUE_CENTER,
    FAIR_PLAY
}
