/*
 * Validates cue-sport match result records and derives per-player match histories and
 * per-discipline win/loss summaries from them. validate returns the message of the first rule a
 * record breaks, or null if it passes. historyForPlayer keeps only records that pass validate and
 * involve the given player, newest first. summarize narrows that history to one discipline and
 * division, then counts wins. Player ids are always trimmed and uppercased with Locale.ROOT before
 * they are matched or compared.
 */
package com.talnetor

import java.util.Locale

object PlayerMatchHistoryContract {
    /**
     * The pattern accepts only uppercase letters, so ids are normalized before matching; for
     * example, " bhl-us-abc123def456 " becomes a match once trimmed and uppercased.
     */
    private val playerIdPattern = Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$")

    fun validate(record: PlayerMatchHistoryRecord): String? {
        val playerOne = record.playerOneId.trim().uppercase(Locale.ROOT)
        val playerTwo = record.playerTwoId.trim().uppercase(Locale.ROOT)
        val winner = record.winnerPlayerId.trim().uppercase(Locale.ROOT)
        // Checks run top to bottom and only the first failure is reported. The winner checks rely
        // on the earlier ones, which already rule out equal scores and a player facing themselves.
        return when {
            record.resultId.trim().isBlank() -> "RESULT ID IS REQUIRED"
            record.sourceId.trim().isBlank() -> "SOURCE ID IS REQUIRED"
            record.matchId.trim().isBlank() -> "MATCH ID IS REQUIRED"
            CueSportsCatalog.find(record.disciplineCode) == null ->
                "UNKNOWN CUE-SPORT DISCIPLINE"
            WorldCountryCatalog.normalizedCountryCode(record.countryCode).length != 2 ->
                "RESULT REQUIRES A 2-LETTER COUNTRY CODE"
            record.playedAtMillis < 0L -> "MATCH TIME CANNOT BE NEGATIVE"
            !playerIdPattern.matches(playerOne) || !playerIdPattern.matches(playerTwo) ->
                "TWO PERMANENT BHL PLAYER IDS ARE REQUIRED"
            playerOne == playerTwo -> "A PLAYER CANNOT PLAY THEMSELVES"
            record.playerOneName.trim().length < 2 || record.playerTwoName.trim().length < 2 ->
                "BOTH PLAYER NAMES ARE REQUIRED"
            record.scoreOne < 0 || record.scoreTwo < 0 ->
                "MATCH SCORES CANNOT BE NEGATIVE"
            record.scoreOne == record.scoreTwo -> "A COMPLETED CUE-SPORT MATCH REQUIRES A WINNER"
            winner != playerOne && winner != playerTwo -> "WINNER MUST BE ONE OF THE TWO PLAYERS"
            // With scoreOne 5 and scoreTwo 3, a player-one winner passes, while naming player two
            // fails the next check.
            winner == playerOne && record.scoreOne <= record.scoreTwo ->
                "PLAYER ONE WINNER DOES NOT MATCH THE SCORE"
            winner == playerTwo && record.scoreTwo <= record.scoreOne ->
                "PLAYER TWO WINNER DOES NOT MATCH THE SCORE"
            else -> null
        }
    }

    fun historyForPlayer(
        records: List<PlayerMatchHistoryRecord>,
        playerId: String,
        verifiedOnly: Boolean = false
    ): List<PlayerMatchHistoryRecord> {
        val normalizedId = playerId.trim().uppercase(Locale.ROOT)
        // A malformed id throws IllegalArgumentException instead of returning an empty list.
        require(playerIdPattern.matches(normalizedId)) { "INVALID BHL PLAYER ID" }
        return records
            .asSequence()
            .filter { validate(it) == null }
            .filter {
                it.playerOneId.trim().uppercase(Locale.ROOT) == normalizedId ||
                    it.playerTwoId.trim().uppercase(Locale.ROOT) == normalizedId
            }
            .filter { !verifiedOnly || it.verified }
            .sortedByDescending { it.playedAtMillis }
            .toList()
    }

    fun summarize(
        records: List<PlayerMatchHistoryRecord>,
        playerId: String,
        discipline: String,
        competitionDivision: WorldCompetitionDivision
    ): PlayerDisciplineHistorySummary {
        val normalizedId = playerId.trim().uppercase(Locale.ROOT)
        // The argument and each record's code both go through CueSportsCatalog.find and are
        // compared by the returned code, so two inputs that find resolves to the same entry count
        // as the same discipline.
        val disciplineCode = CueSportsCatalog.find(discipline)?.code
            ?: throw IllegalArgumentException("UNKNOWN CUE-SPORT DISCIPLINE")
        // verifiedOnly keeps its default of false here, so unverified matches are counted too.
        val matches = historyForPlayer(records, normalizedId).filter {
            CueSportsCatalog.find(it.disciplineCode)?.code == disciplineCode &&
                it.competitionDivision == competitionDivision
        }
        // Losses are matches minus wins because valid records never draw: 7 matches with 4 wins
        // give 3 losses. With no matches, lastPlayedAtMillis is null.
        val wins = matches.count { it.winnerPlayerId.trim().uppercase(Locale.ROOT) == normalizedId }
        return PlayerDisciplineHistorySummary(
            playerId = normalizedId,
            disciplineCode = disciplineCode,
            competitionDivision = competitionDivision,
            matchesPlayed = matches.size,
            wins = wins,
            losses = matches.size - wins,
            verifiedMatches = matches.count { it.verified },
            lastPlayedAtMillis = matches.maxOfOrNull { it.playedAtMillis }
        )
    }

    /**
     * sourceId and matchId are trimmed before joining, so ids that differ only by surrounding
     * spaces produce the same string.
     */
    fun safeResultId(
        source: PlayerMatchResultSource,
        sourceId: String,
        matchId: String
    ): String = CloudTournamentContract.safeDocumentId(
        "${source.name}-${sourceId.trim()}-${matchId.trim()}"
    )
}
