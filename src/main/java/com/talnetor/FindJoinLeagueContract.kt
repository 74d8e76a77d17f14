/*
 * Checks a league search query, then narrows league summaries to those open for registration, for
 * players, in the open division, and in the chosen country and region, with optional city text.
 * Results are sorted by city and then by name, and cut to the query limit. visibleResults runs
 * validate first and throws if it fails. The last two methods find the newest player join request
 * for one league and decide from its status whether a new request is allowed.
 */
package com.talnetor

object FindJoinLeagueContract {
    const val MAX_RESULTS = 50

    /**
     * Returns the message for the first rule that fails, or null when all pass; rules are checked
     * in order, so a bad country hides any later problem.
     */
    fun validate(query: FindJoinLeagueQuery): String? {
        val country = CloudLeagueContract.normalizeCountry(query.countryCode)
        val region = CloudLeagueContract.normalizeRegion(query.regionCode)
        return when {
            country.length != 2 -> "CHOOSE A COUNTRY"
            region.isBlank() -> "ENTER A STATE / REGION"
            // A blank city is allowed and turns off city filtering; only a one-letter city is
            // rejected, so "a" fails but "ab" passes.
            query.city.trim().length == 1 -> "CITY SEARCH NEEDS AT LEAST 2 LETTERS"
            query.limit !in 1..MAX_RESULTS -> "RESULT LIMIT MUST BE BETWEEN 1 AND $MAX_RESULTS"
            else -> null
        }
    }

    fun visibleResults(
        leagues: List<CloudLeagueSummary>,
        query: FindJoinLeagueQuery
    ): List<CloudLeagueSummary> {
        // require throws IllegalArgumentException when validation fails, so the filters below only
        // ever see a valid country, region and limit.
        require(validate(query) == null) { "INVALID FIND LEAGUE QUERY" }
        val country = CloudLeagueContract.normalizeCountry(query.countryCode)
        val region = CloudLeagueContract.normalizeRegion(query.regionCode)
        val city = query.city.trim().lowercase()
        return leagues.asSequence()
            .filter { league -> league.status == CloudLeagueStatus.REGISTRATION_OPEN }
            .filter { league -> league.participantType == CloudLeagueParticipantType.PLAYER }
            .filter { league -> league.competitionDivision == WorldCompetitionDivision.OPEN }
            .filter { league -> CloudLeagueContract.normalizeCountry(league.countryCode) == country }
            .filter { league -> CloudLeagueContract.normalizeRegion(league.regionCode) == region }
            .filter { league ->
                city.isEmpty() || league.city.trim().lowercase().contains(city)
            }
            .sortedWith(
                compareBy<CloudLeagueSummary> { league -> league.city.lowercase() }
                    .thenBy { league -> league.name.lowercase() }
            )
            .take(query.limit)
            .toList()
    }

    fun latestRequestForLeague(
        requests: List<CloudCompetitionJoinRequest>,
        leagueId: String
    ): CloudCompetitionJoinRequest? = requests.asSequence()
        .filter { request -> request.request.targetType == CompetitionJoinTargetType.LEAGUE }
        .filter { request -> request.request.participantType == CompetitionJoinParticipantType.PLAYER }
        .filter { request -> request.request.targetId == leagueId }
        .maxByOrNull { request -> request.request.requestedAtMillis }

    /**
     * A new request is allowed when there is no earlier request or when the earlier one was
     * declined or withdrawn. A pending or approved request blocks a new one.
     */
    fun canRequestJoin(latest: CloudCompetitionJoinRequest?): Boolean = when (latest?.request?.status) {
        null, CompetitionJoinStatus.DECLINED, CompetitionJoinStatus.WITHDRAWN -> true
        CompetitionJoinStatus.PENDING, CompetitionJoinStatus.APPROVED -> false
    }
}
