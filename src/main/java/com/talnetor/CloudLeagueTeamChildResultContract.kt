/*
 * Validates a team child match result and says which match statuses may be finalized. validate
 * returns the message of the first rule that fails, or null when the input is valid.
 */
package com.talnetor

object CloudLeagueTeamChildResultContract {

    fun validate(
        input: CloudLeagueTeamChildResultInput
    ): String? {
        if (input.matchId.trim().isBlank()) {
            return "TEAM CHILD MATCH ID IS REQUIRED"
        }

        if (input.raceTo !in 1..100) {
            return "RACE MUST BE BETWEEN 1 AND 100"
        }

        // This runs after the race check, so raceTo is at least 1 here.
        if (input.scoreOne !in 0..input.raceTo ||
            input.scoreTwo !in 0..input.raceTo
        ) {
            return "SCORES MUST BE BETWEEN 0 AND THE RACE"
        }

        if (input.scoreOne == input.scoreTwo) {
            return "A TEAM CHILD MATCH CANNOT BE A TIE"
        }

        // Example: with a race of 5, scores of 4 and 3 fail here, while 5 and 3 pass.
        if (maxOf(input.scoreOne, input.scoreTwo) !=
            input.raceTo
        ) {
            return "ONE PLAYER MUST REACH THE RACE"
        }

        return null
    }

    fun canFinalize(
        status: CloudLeagueMatchStatus
    ): Boolean {
        return status in setOf(
            CloudLeagueMatchStatus.READY,
            CloudLeagueMatchStatus.LIVE,
            CloudLeagueMatchStatus.PAUSED
        )
    }
}
