/*
 * Validates tournament, entrant and match inputs and returns the first rule that fails as an
 * uppercase message, or null when the input passes. Each validator is a when chain, so the order
 * of its branches decides which message is reported when several rules fail. Discipline codes and
 * names are resolved through CueSportsCatalog.find, and validateMatch passes its route checks to
 * routeError.
 */
package com.talnetor

import java.util.Locale

object CloudTournamentContract {
    const val DEFAULT_DISCIPLINE_CODE = "REAL8"

    /**
     * Inclusive upper bounds that the range checks below use and repeat in their error messages.
     */
    const val MAX_ENTRANTS = 4096
    const val MAX_TABLES = 128
    const val MAX_RACE_TO = 100

    fun canonicalDisciplineCode(value: String): String? =
        CueSportsCatalog.find(value)?.code

    /**
     * Falls back first to the display name of DEFAULT_DISCIPLINE_CODE and then to a fixed name, so
     * it returns a string even for an unknown code.
     */
    fun canonicalDisciplineName(value: String): String =
        CueSportsCatalog.find(value)?.displayName
            ?: CueSportsCatalog.find(DEFAULT_DISCIPLINE_CODE)?.displayName
            ?: "Real 8-Ball"

    fun validateTournament(input: CloudTournamentInput): String? {
        return when {
            input.name.trim().length < 3 -> "TOURNAMENT NAME IS REQUIRED"
            input.venue.trim().length < 2 -> "VENUE IS REQUIRED"
            input.city.trim().length < 2 -> "CITY IS REQUIRED"
            // The code is trimmed and uppercased before the letter check, so " us " passes, while
            // anything that is not exactly two letters A to Z fails.
            !input.countryCode.trim().let { it.length == 2 && it.uppercase(Locale.US).all { c -> c in 'A'..'Z' } } ->
                "USE A 2-LETTER COUNTRY CODE"
            canonicalDisciplineCode(input.disciplineCode) == null -> "CHOOSE A VALID CUE-SPORT GAME"
            input.maxEntrants !in 2..MAX_ENTRANTS -> "ENTRANTS MUST BE BETWEEN 2 AND $MAX_ENTRANTS"
            input.tableCount !in 1..MAX_TABLES -> "TABLES MUST BE BETWEEN 1 AND $MAX_TABLES"
            input.defaultRaceTo !in 1..MAX_RACE_TO -> "RACE MUST BE BETWEEN 1 AND $MAX_RACE_TO"
            input.entryFeeCents < 0 -> "ENTRY FEE CANNOT BE NEGATIVE"
            input.greensFeeCents < 0 -> "GREENS FEE CANNOT BE NEGATIVE"
            input.tournamentFeeCents < 0 -> "TOURNAMENT FEE CANNOT BE NEGATIVE"
            input.addedMoneyCents < 0 -> "ADDED MONEY CANNOT BE NEGATIVE"
            input.sponsorAddedMoneyCents < 0 -> "SPONSOR ADDED MONEY CANNOT BE NEGATIVE"
            // Zero paid places is allowed, and the upper limit is this tournament's own
            // maxEntrants, not MAX_ENTRANTS.
            input.paidPlaces !in 0..input.maxEntrants -> "PAID PLACES CANNOT EXCEED ENTRANTS"
            else -> null
        }
    }

    fun validateEntrant(input: CloudTournamentEntrantInput): String? {
        return when {
            input.entrantId.trim().isBlank() -> "ENTRANT ID IS REQUIRED"
            input.displayName.trim().length < 2 -> "ENTRANT NAME IS REQUIRED"
            input.playerId.isNullOrBlank() && input.teamId.isNullOrBlank() ->
                "PLAYER ID OR TEAM ID IS REQUIRED"
            input.seed != null && input.seed < 1 -> "SEED MUST BE 1 OR HIGHER"
            else -> null
        }
    }

    fun validateMatch(input: CloudTournamentMatchInput): String? {
        // This is computed first but reported only after the id, round and raceTo checks, so an
        // invalid raceTo is reported before a score error.
        val scoreError = when {
            input.playerOneScore !in 0..input.raceTo -> "PLAYER ONE SCORE IS OUT OF RANGE"
            input.playerTwoScore !in 0..input.raceTo -> "PLAYER TWO SCORE IS OUT OF RANGE"
            else -> null
        }

        return when {
            input.matchId.trim().isBlank() -> "MATCH ID IS REQUIRED"
            input.roundLabel.trim().isBlank() -> "ROUND IS REQUIRED"
            input.raceTo !in 1..MAX_RACE_TO -> "RACE MUST BE BETWEEN 1 AND $MAX_RACE_TO"
            scoreError != null -> scoreError
            // && binds tighter than ||, so this reads as: once the status is no longer WAITING, an
            // empty slot for either entrant fails.
            input.status != CloudTournamentMatchStatus.WAITING &&
                input.playerOneEntrantId.isNullOrBlank() ||
                (input.status != CloudTournamentMatchStatus.WAITING &&
                    input.playerTwoEntrantId.isNullOrBlank()) ->
                "BOTH PLAYERS MUST BE ASSIGNED BEFORE THE MATCH CAN START"
            input.status != CloudTournamentMatchStatus.WAITING &&
                (input.playerOneName.trim().length < 2 ||
                    input.playerTwoName.trim().length < 2) ->
                "BOTH PLAYER NAMES ARE REQUIRED BEFORE THE MATCH CAN START"
            input.status != CloudTournamentMatchStatus.WAITING &&
                input.tableName.trim().isBlank() ->
                "ASSIGN A TABLE BEFORE THE MATCH CAN START"
            // When a write expectation is set, all three expected values must be present before
            // their ranges are checked below.
            input.hasWriteExpectation &&
                (input.expectedPlayerOneScore == null ||
                    input.expectedPlayerTwoScore == null ||
                    input.expectedStatus == null) ->
                "MATCH UPDATE EXPECTATION IS INCOMPLETE"
            input.hasWriteExpectation &&
                input.expectedPlayerOneScore !in 0..input.raceTo ->
                "EXPECTED PLAYER ONE SCORE IS OUT OF RANGE"
            input.hasWriteExpectation &&
                input.expectedPlayerTwoScore !in 0..input.raceTo ->
                "EXPECTED PLAYER TWO SCORE IS OUT OF RANGE"
            else -> routeError("WINNER", input.matchId, input.winnerToMatchId, input.winnerToSlot)
                ?: routeError("LOSER", input.matchId, input.loserToMatchId, input.loserToSlot)
                ?: routeError("RESET", input.matchId, input.resetToMatchId, input.resetIfWinnerSlot)
                ?: when {
                    // Compares the raw route ids and applies only when a winner route exists, so
                    // two absent routes with null slots pass.
                    input.winnerToMatchId.isNullOrBlank().not() &&
                        input.winnerToMatchId == input.loserToMatchId &&
                        input.winnerToSlot == input.loserToSlot ->
                        "WINNER AND LOSER CANNOT SHARE THE SAME DESTINATION SLOT"
                    // With raceTo 7, a 7-5 result passes, while 7-7 (a tie) and 6-5 (nobody
                    // reached the race) both fail.
                    input.status == CloudTournamentMatchStatus.COMPLETE &&
                        (input.playerOneScore == input.playerTwoScore ||
                            maxOf(input.playerOneScore, input.playerTwoScore) != input.raceTo) ->
                        "A COMPLETE MATCH MUST HAVE ONE RACE WINNER"
                    else -> null
                }
        }
    }

    private fun routeError(
        label: String,
        sourceMatchId: String,
        targetMatchId: String?,
        slot: CloudTournamentMatchSlot?
    ): String? {
        // A null or whitespace-only target counts as absent, so a route passes when both the
        // target and the slot are missing.
        val target = targetMatchId?.trim().orEmpty()
        val targetPresent = target.isNotBlank()
        val slotPresent = slot != null
        return when {
            targetPresent != slotPresent -> "$label ROUTE MUST INCLUDE BOTH MATCH AND SLOT"
            // Both ids are trimmed before they are compared, so "M1 " pointing to "M1" is
            // rejected.
            targetPresent && target == sourceMatchId.trim() ->
                "$label ROUTE CANNOT POINT TO THE SAME MATCH"
            else -> null
        }
    }

    /**
     * Keeps only the letters after uppercasing and returns at most two, so "u.s." becomes "US";
     * the result can be shorter than two letters.
     */
    fun normalizedCountry(countryCode: String): String =
        countryCode.trim().uppercase(Locale.US).filter(Char::isLetter).take(2)

    /**
     * Example: "--x..y//" becomes "--x..y--", collapses to "-x..y-" and is trimmed to "x..y".
     * Input that cleans to nothing becomes "item", and results are cut to 120 characters.
     */
    fun safeDocumentId(raw: String): String {
        val cleaned = raw.trim()
            .replace("/", "-")
            .replace("\\", "-")
            .replace(Regex("[^A-Za-z0-9._-]"), "-")
            .replace(Regex("-+"), "-")
            .trim('-', '.', '_')
        return (cleaned.ifBlank { "item" }).take(120)
    }
}
