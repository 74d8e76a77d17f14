/*
 * Match control opens only for LIVE tournaments; these helpers filter directed tournaments to live
 * ones and build the closed-state messages.
 */
package com.talnetor

object CloudTournamentMatchControlContract {
    fun canOperate(status: CloudTournamentStatus): Boolean =
        status == CloudTournamentStatus.LIVE

    fun blockedMessage(status: CloudTournamentStatus): String =
        "MATCH CONTROL CLOSED • TOURNAMENT STATUS: ${status.name.replace('_', ' ')}"

    fun liveOnly(
        tournaments: List<CloudDirectedTournament>
    ): List<CloudDirectedTournament> =
        tournaments.filter { tournament -> canOperate(tournament.status) }

    fun noLiveTournamentMessage(
        directedCount: Int,
        liveCount: Int
    ): String? {
        // Returns null when nothing is directed or any tournament is live; for example, 3 directed
        // and 0 live gives the message.
        if (directedCount <= 0 || liveCount > 0) return null
        return "NO LIVE TOURNAMENTS • FINISH CHECK-IN AND LAUNCH AN EVENT FIRST"
    }
}
