/*
 * Allows a player result to be finalized only while the match status is READY, LIVE or PAUSED.
 */
package com.talnetor

object CloudLeaguePlayerResultEntryContract {
    fun canFinalize(status: CloudLeagueMatchStatus): Boolean {
        return status in setOf(
            CloudLeagueMatchStatus.READY,
            CloudLeagueMatchStatus.LIVE,
            CloudLeagueMatchStatus.PAUSED
        )
    }
}
