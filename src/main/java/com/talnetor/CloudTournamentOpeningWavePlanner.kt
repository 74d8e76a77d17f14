/*
 * Assigns tables to a bracket's opening wave. The first tableCount matches that are WAITING and
 * have both entrants become READY on tables named "1", "2" and so on. Every other match, whatever
 * its status was, is set to WAITING with an empty table name. Both prepare overloads only pass on
 * the plan's match list.
 */
package com.talnetor

object CloudTournamentOpeningWavePlanner {

    fun prepare(
        plan: CloudDoubleEliminationBracketPlan,
        tableCount: Int
    ): List<CloudTournamentMatchInput> {
        return prepareMatches(plan.matches, tableCount)
    }

    fun prepare(
        plan: CloudSingleEliminationBracketPlan,
        tableCount: Int
    ): List<CloudTournamentMatchInput> {
        return prepareMatches(plan.matches, tableCount)
    }

    fun prepareMatches(
        matches: List<CloudTournamentMatchInput>,
        tableCount: Int
    ): List<CloudTournamentMatchInput> {
        require(tableCount in 1..128) { "TABLES MUST BE BETWEEN 1 AND 128" }

        // Waiting matches with both entrants get tables 1..tableCount in order.
        val openingMatchIds = matches
            .filter { match ->
                match.status == CloudTournamentMatchStatus.WAITING &&
                    !match.playerOneEntrantId.isNullOrBlank() &&
                    !match.playerTwoEntrantId.isNullOrBlank()
            }
            .take(tableCount)
            .mapIndexed { index, match -> match.matchId to (index + 1).toString() }
            .toMap()

        // With three eligible matches and tableCount 2, the first two get "1" and "2" and the
        // third stays WAITING with no table.
        return matches.map { match ->
            val tableName = openingMatchIds[match.matchId]

            if (tableName == null) {
                match.copy(
                    tableName = "",
                    status = CloudTournamentMatchStatus.WAITING
                )
            } else {
                match.copy(
                    tableName = tableName,
                    status = CloudTournamentMatchStatus.READY
                )
            }
        }
    }
}
