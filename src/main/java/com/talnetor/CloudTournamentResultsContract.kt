/*
 * Checks whether a tournament's recorded result is final and complete enough to show or archive,
 * and returns an upper-case message for the first problem it finds, or null when there is none.
 * finalResultError needs a final status plus a champion and a runner-up that are present and
 * different. payoutResultError applies only when there is a prize pool, and then needs a valid
 * payout plan and four distinct placed finishers. canArchive combines both checks but accepts
 * COMPLETE results only.
 */
package com.talnetor

object CloudTournamentResultsContract {
    fun isFinalStatus(status: CloudTournamentStatus): Boolean =
        status == CloudTournamentStatus.COMPLETE || status == CloudTournamentStatus.ARCHIVED

    /**
     * ARCHIVED results pass finalResultError but fail the status test here, so an archived
     * tournament is never offered for archiving again.
     */
    fun canArchive(result: CloudTournamentResult): Boolean =
        result.status == CloudTournamentStatus.COMPLETE &&
            finalResultError(result) == null &&
            payoutResultError(result) == null

    fun payoutResultError(result: CloudTournamentResult): String? {
        // A zero or negative pool means there are no payouts, so no placings beyond the final are
        // required.
        if (result.prizePoolCents <= 0L) return null
        CloudTournamentPayoutContract.validate(
            CloudTournamentPayoutInput(result.prizePoolCents, result.payoutPercentages),
        )?.let { return "PAYOUT PLAN ERROR \u2022 $it" }

        // Ids and names are trimmed, so whitespace-only values count as missing.
        val thirdId = result.thirdPlaceEntrantId?.trim().orEmpty()
        val thirdName = result.thirdPlaceDisplayName?.trim().orEmpty()
        val fourthId = result.fourthPlaceEntrantId?.trim().orEmpty()
        val fourthName = result.fourthPlaceDisplayName?.trim().orEmpty()
        if (thirdId.isBlank() || thirdName.isBlank()) return "PAYOUT RESULT NEEDS 3RD PLACE"
        if (fourthId.isBlank() || fourthName.isBlank()) return "PAYOUT RESULT NEEDS 4TH PLACE"
        val finisherIds = listOfNotNull(
            result.championEntrantId?.trim(),
            result.runnerUpEntrantId?.trim(),
            thirdId,
            fourthId,
        ).filter(String::isNotBlank)
        // Blank champion or runner-up ids are filtered out, so the size check catches them too.
        // distinct catches repeats, for example a third place whose id equals the champion's.
        if (finisherIds.size != 4 || finisherIds.distinct().size != 4)
            return "PAYOUT RESULT NEEDS FOUR DISTINCT FINISHERS"
        return null
    }

    fun finalResultError(result: CloudTournamentResult): String? {
        if (!isFinalStatus(result.status))
            return "RESULT NOT FINAL \u2022 TOURNAMENT STATUS: ${result.status.name.replace('_', ' ')}"
        val championId = result.championEntrantId?.trim().orEmpty()
        val runnerUpId = result.runnerUpEntrantId?.trim().orEmpty()
        val championName = result.championDisplayName?.trim().orEmpty()
        val runnerUpName = result.runnerUpDisplayName?.trim().orEmpty()
        val finalState =
            if (result.status == CloudTournamentStatus.ARCHIVED) "TOURNAMENT IS ARCHIVED"
            else "TOURNAMENT IS COMPLETE"
        return when {
            championId.isBlank() || championName.isBlank() ->
                "$finalState • CHAMPION DETAILS WERE NOT RECORDED"
            runnerUpId.isBlank() || runnerUpName.isBlank() ->
                "${finalState} • RUNNER-UP DETAILS WERE NOT RECORDED"
            championId == runnerUpId ->
                "TOURNAMENT RESULT NEEDS REVIEW • CHAMPION AND RUNNER-UP MATCH"
            else -> null
        }
    }
}
