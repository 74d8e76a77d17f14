/*
 * Decides whether result entry is shown for a team child match: only in team leagues, with both
 * team ids non-blank, and with a status that canFinalize accepts.
 */
package com.talnetor

object CloudLeagueTeamChildResultEntryContract {

    fun canShow(
        participantType: CloudLeagueParticipantType,
        status: CloudLeagueMatchStatus,
        teamOneId: String?,
        teamTwoId: String?
    ): Boolean {
        return participantType ==
            CloudLeagueParticipantType.TEAM &&
            !teamOneId.isNullOrBlank() &&
            !teamTwoId.isNullOrBlank() &&
            CloudLeagueTeamChildResultContract.canFinalize(
                status
            )
    }
}
