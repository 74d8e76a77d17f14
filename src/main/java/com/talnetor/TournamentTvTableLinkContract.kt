/*
 * Turns a tournament match into a live-match link for a TV table, or returns null. Each check
 * below exits early, and the finished link is kept only if it reports itself complete.
 */
package com.talnetor

object TournamentTvTableLinkContract {
    fun build(
        tournament: CloudTournamentSummary,
        entrants: List<CloudTournamentEntrant>,
        match: CloudTournamentMatch
    ): BilliardHutchLiveMatchLink? {
        // Only READY and LIVE matches qualify, so any other status returns null before entrants
        // are looked up.
        if (match.status !in setOf(
                CloudTournamentMatchStatus.READY,
                CloudTournamentMatchStatus.LIVE
            )
        ) {
            return null
        }

        val playerOneEntrantId = match.playerOneEntrantId ?: return null
        val playerTwoEntrantId = match.playerTwoEntrantId ?: return null
        // Each slot's entrant id must match an entrant in the list, and that entrant must carry a
        // player id, or no link is made.
        val playerOne = entrants.find { it.entrantId == playerOneEntrantId } ?: return null
        val playerTwo = entrants.find { it.entrantId == playerTwoEntrantId } ?: return null
        val playerOneId = playerOne.playerId ?: return null
        val playerTwoId = playerTwo.playerId ?: return null
        if (match.tableName.isBlank()) return null

        val link = BilliardHutchLiveMatchLink(
            source = "TOURNAMENT",
            sourceId = tournament.tournamentId,
            matchId = match.matchId,
            playerOneId = playerOneId,
            playerTwoId = playerTwoId,
            playerOneName = match.playerOneName,
            playerTwoName = match.playerTwoName,
            game = CloudTournamentContract.canonicalDisciplineName(tournament.disciplineCode),
            raceTo = match.raceTo,
            tableName = match.tableName,
            venue = tournament.venue,
            roundLabel = match.roundLabel
        )

        // isComplete is a last check on the assembled link, so a match that passes every check
        // above can still give null.
        return link.takeIf { it.isComplete }
    }
}
