/*
 * Bundles the global directory's organization, player and team lists into one immutable value.
 */
package com.talnetor

data class GlobalDirectorySnapshot(
    val organizations: List<GlobalLeagueOrganization>,
    val players: List<GlobalLeaguePlayer>,
    val teams: List<GlobalLeagueTeam>
)
