package com.talnetor

/** Roles a player can hold in the league. */
enum class GlobalPlayerRole {
    /**
     * GlobalLeaguePlayer.roles defaults to a set holding only this role.
     */
    PLAYER,
    CAPTAIN,
    LEAGUE_DIRECTOR,
    TOURNAMENT_DIRECTOR
}
