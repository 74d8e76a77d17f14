/*
 * Holds the rules for recording a no-show or forfeit on a match. validate returns the first
 * failing rule's message, or null if all pass. The other functions derive the losing slot and a
 * display label. routingProjection builds a COMPLETE copy of the match with the winner at raceTo
 * and the loser at 0.
 */
package com.talnetor

object CloudTournamentAdministrativeResultContract {
    const val MAX_NOTE_LENGTH = 180

    fun validate(
        match: CloudTournamentMatch,
        request: CloudTournamentAdministrativeResultRequest
    ): String? = when {
        match.status == CloudTournamentMatchStatus.COMPLETE -> "MATCH IS ALREADY FINALIZED"
        match.playerOneEntrantId.isNullOrBlank() ||
            match.playerTwoEntrantId.isNullOrBlank() -> {
            "BOTH PLAYERS MUST BE ASSIGNED BEFORE AN ADMINISTRATIVE RESULT"
        }
        // Trimmed names shorter than two characters fail, which includes blank names.
        match.playerOneName.trim().length < 2 || match.playerTwoName.trim().length < 2 -> {
            "BOTH PLAYER NAMES ARE REQUIRED"
        }
        // Length is measured after trimming, and the message repeats 180 literally, so it must
        // track MAX_NOTE_LENGTH.
        request.note.trim().length > MAX_NOTE_LENGTH -> {
            "ADMINISTRATIVE NOTE MUST BE 180 CHARACTERS OR FEWER"
        }
        // Any non-zero score rejects a no-show before its status is checked.
        request.type == CloudTournamentAdministrativeResultType.NO_SHOW &&
            (match.playerOneScore != 0 || match.playerTwoScore != 0) -> {
            "NO-SHOW REQUIRES AN UNPLAYED 0-0 MATCH — USE FORFEIT AFTER PLAY STARTS"
        }
        request.type == CloudTournamentAdministrativeResultType.NO_SHOW &&
            match.status !in setOf(
                CloudTournamentMatchStatus.WAITING,
                CloudTournamentMatchStatus.READY
            ) -> {
            "NO-SHOW MUST BE RECORDED BEFORE THE MATCH STARTS"
        }
        else -> null
    }

    fun loserSlot(
        winnerSlot: CloudTournamentMatchSlot
    ): CloudTournamentMatchSlot =
        if (winnerSlot == CloudTournamentMatchSlot.PLAYER_ONE) {
            CloudTournamentMatchSlot.PLAYER_TWO
        } else {
            CloudTournamentMatchSlot.PLAYER_ONE
        }

    fun routingProjection(
        match: CloudTournamentMatch,
        winnerSlot: CloudTournamentMatchSlot
    ): CloudTournamentMatch = when (winnerSlot) {
        // Example: raceTo 7 with PLAYER_ONE winning gives a 7-0 completed match.
        CloudTournamentMatchSlot.PLAYER_ONE -> match.copy(
            playerOneScore = match.raceTo,
            playerTwoScore = 0,
            status = CloudTournamentMatchStatus.COMPLETE
        )

        CloudTournamentMatchSlot.PLAYER_TWO -> match.copy(
            playerOneScore = 0,
            playerTwoScore = match.raceTo,
            status = CloudTournamentMatchStatus.COMPLETE
        )
    }

    fun displayLabel(type: CloudTournamentAdministrativeResultType): String = when (type) {
        CloudTournamentAdministrativeResultType.NO_SHOW -> "NO-SHOW"
        CloudTournamentAdministrativeResultType.FORFEIT -> "FORFEIT"
    }
}
