/*
 * Answers whether a team lineup may be locked: the fixture must be LINEUP_OPEN and hold from one
 * to MAX_PAIRINGS_PER_FIXTURE child matches.
 */
package com.talnetor

object CloudLeagueTeamLineupLockContract {

    fun validateChildMatchCount(count: Int): String? {
        return when {
            count < 1 -> "ADD AT LEAST ONE PLAYER MATCH BEFORE LOCKING LINEUP"
            count > CloudLeagueTeamLineupContract.MAX_PAIRINGS_PER_FIXTURE ->
                "TEAM LINEUP EXCEEDS THE MAXIMUM PAIRINGS"
            else -> null
        }
    }

    fun canLock(status: CloudLeagueFixtureStatus): Boolean {
        return status == CloudLeagueFixtureStatus.LINEUP_OPEN
    }

    /**
     * Child matches pass only in READY, LIVE, PAUSED or COMPLETE, and any other status returns
     * false.
     */
    fun childStatusAllowed(status: CloudLeagueMatchStatus): Boolean {
        return status in setOf(
            CloudLeagueMatchStatus.READY,
            CloudLeagueMatchStatus.LIVE,
            CloudLeagueMatchStatus.PAUSED,
            CloudLeagueMatchStatus.COMPLETE
        )
    }
}
