/*
 * Turns a finished tournament match into a checked, normalized official result and flattens it
 * into a string-keyed map. build trims and uppercases its inputs and rejects any match that is not
 * complete with a single winner at the race length, or that lacks two distinct entrants and two
 * distinct permanent player ids. It then works out the winner and fills in both identifiers
 * through resultId and matchKey. values copies every record field and adds fixed fields for
 * source, verification tier and finalization.
 */
package com.talnetor

object CloudTournamentOfficialResultContract {

    /**
     * Anchored, so the whole id must fit: the prefix, two capital letters, then twelve capitals or
     * digits. Ids are uppercased before matching, so lowercase input still passes.
     */
    private val permanentPlayerIdPattern = Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$")

    fun resultId(
        tournamentId: String,
        matchId: String
    ): String {
        // Both ids are trimmed, so padded and unpadded inputs give the same id. The joined string
        // goes through safeDocumentId rather than being used as built.
        return CloudTournamentContract.safeDocumentId(
            "TR1-${tournamentId.trim()}-${matchId.trim()}"
        )
    }

    fun matchKey(
        tournamentId: String,
        matchId: String
    ): String {
        // Unlike resultId, this pipe-joined key is returned as built and never passes through
        // safeDocumentId.
        return "bhm1|tournament|${tournamentId.trim()}|${matchId.trim()}"
    }

    fun build(
        tournamentId: String,
        tournamentName: String,
        disciplineCode: String,
        formatLabel: String,
        venue: String,
        countryCode: String,
        match: CloudTournamentMatch,
        playerOneId: String,
        playerTwoId: String,
        playerOneName: String,
        playerTwoName: String,
        actorUid: String
    ): CloudTournamentOfficialResult {
        val canonicalTournamentId = tournamentId.trim()
        val canonicalMatchId = match.matchId.trim()
        // A null entrant becomes an empty string, so the blank check below rejects it together
        // with blank ids.
        val entrantOneId = match.playerOneEntrantId?.trim().orEmpty()
        val entrantTwoId = match.playerTwoEntrantId?.trim().orEmpty()
        val permanentPlayerOneId = playerOneId.trim().uppercase()
        val permanentPlayerTwoId = playerTwoId.trim().uppercase()
        // Yields null for an unrecognized discipline, which the require below rejects; that
        // require also smart-casts the value to non-null for the constructor.
        val canonicalDiscipline = CloudTournamentContract.canonicalDisciplineCode(
            disciplineCode
        )

        require(canonicalTournamentId.isNotBlank()) { "TOURNAMENT ID IS REQUIRED" }
        require(tournamentName.trim().isNotBlank()) { "TOURNAMENT NAME IS REQUIRED" }
        require(canonicalMatchId.isNotBlank()) { "MATCH ID IS REQUIRED" }
        require(canonicalDiscipline != null) { "UNKNOWN CUE-SPORT DISCIPLINE" }
        require(match.status == CloudTournamentMatchStatus.COMPLETE) {
            "OFFICIAL TOURNAMENT RESULT REQUIRES A COMPLETE MATCH"
        }
        require(match.raceTo > 0) {
            "OFFICIAL TOURNAMENT RESULT REQUIRES A VALID RACE"
        }
        // A tie is rejected here, so the strict comparison for the winner further down never faces
        // equal scores.
        require(match.playerOneScore != match.playerTwoScore) {
            "OFFICIAL TOURNAMENT RESULT REQUIRES ONE WINNER"
        }
        // With raceTo 7, a 7–5 score passes, while 6–5 (race not reached) and 8–5 (race overshot)
        // both fail.
        require(maxOf(match.playerOneScore, match.playerTwoScore) == match.raceTo) {
            "OFFICIAL TOURNAMENT RESULT MUST REACH THE RACE"
        }
        require(entrantOneId.isNotBlank() && entrantTwoId.isNotBlank()) {
            "OFFICIAL TOURNAMENT RESULT REQUIRES TWO ENTRANTS"
        }
        require(entrantOneId != entrantTwoId) {
            "OFFICIAL TOURNAMENT RESULT REQUIRES TWO DIFFERENT ENTRANTS"
        }
        require(permanentPlayerIdPattern.matches(permanentPlayerOneId)) {
            "PLAYER ONE REQUIRES A PERMANENT BHL PLAYER ID"
        }
        require(permanentPlayerIdPattern.matches(permanentPlayerTwoId)) {
            "PLAYER TWO REQUIRES A PERMANENT BHL PLAYER ID"
        }
        require(permanentPlayerOneId != permanentPlayerTwoId) {
            "OFFICIAL TOURNAMENT RESULT REQUIRES TWO DIFFERENT PLAYERS"
        }
        // Names must have at least two characters after trimming, so a single letter or whitespace
        // fails.
        require(playerOneName.trim().length >= 2 && playerTwoName.trim().length >= 2) {
            "OFFICIAL TOURNAMENT RESULT REQUIRES PLAYER NAMES"
        }
        require(actorUid.trim().isNotBlank()) { "DIRECTOR UID IS REQUIRED" }

        // The scores are known to differ and the higher one equals raceTo, so this alone picks the
        // winning entrant and player.
        val winnerIsOne = match.playerOneScore > match.playerTwoScore

        return CloudTournamentOfficialResult(
            resultId = resultId(canonicalTournamentId, canonicalMatchId),
            matchKey = matchKey(canonicalTournamentId, canonicalMatchId),
            tournamentId = canonicalTournamentId,
            tournamentName = tournamentName.trim(),
            matchId = canonicalMatchId,
            disciplineCode = canonicalDiscipline,
            playerOneEntrantId = entrantOneId,
            playerTwoEntrantId = entrantTwoId,
            playerOneId = permanentPlayerOneId,
            playerTwoId = permanentPlayerTwoId,
            playerOneName = playerOneName.trim(),
            playerTwoName = playerTwoName.trim(),
            scoreOne = match.playerOneScore,
            scoreTwo = match.playerTwoScore,
            raceTo = match.raceTo,
            winnerEntrantId = if (winnerIsOne) entrantOneId else entrantTwoId,
            winnerPlayerId = if (winnerIsOne) permanentPlayerOneId else permanentPlayerTwoId,
            tableName = match.tableName.trim(),
            venue = venue.trim(),
            countryCode = CloudTournamentContract.normalizedCountry(countryCode),
            formatLabel = formatLabel.trim(),
            actorUid = actorUid.trim()
        )
    }

    fun values(result: CloudTournamentOfficialResult): Map<String, Any?> {
        // linkedMapOf keeps insertion order, so the keys come out in the order listed. source,
        // verificationTier, administrativeResult and finalized are constants and do not come from
        // the record.
        return linkedMapOf(
            "resultId" to result.resultId,
            "source" to "TOURNAMENT",
            "tournamentId" to result.tournamentId,
            "tournamentName" to result.tournamentName,
            "matchId" to result.matchId,
            "matchKey" to result.matchKey,
            "disciplineCode" to result.disciplineCode,
            "playerOneEntrantId" to result.playerOneEntrantId,
            "playerTwoEntrantId" to result.playerTwoEntrantId,
            "playerOneId" to result.playerOneId,
            "playerTwoId" to result.playerTwoId,
            "playerOneName" to result.playerOneName,
            "playerTwoName" to result.playerTwoName,
            "scoreOne" to result.scoreOne,
            "scoreTwo" to result.scoreTwo,
            "raceTo" to result.raceTo,
            "winnerEntrantId" to result.winnerEntrantId,
            "winnerPlayerId" to result.winnerPlayerId,
            "tableName" to result.tableName,
            "venue" to result.venue,
            "countryCode" to result.countryCode,
            "formatLabel" to result.formatLabel,
            "verificationTier" to "DIRECTOR_CERTIFIED",
            "administrativeResult" to false,
            "finalized" to true,
            "actorUid" to result.actorUid
        )
    }
}
