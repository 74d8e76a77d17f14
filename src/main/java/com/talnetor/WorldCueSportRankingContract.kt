/*
 * Validates cue-sport ranking queries and player performances, then builds ranked lists from them.
 * rank checks the query first, then every performance, and throws IllegalArgumentException at the
 * first problem. Only after both checks pass does it keep eligible records for the query's
 * discipline, division and, for COUNTRY scope, country. It then sorts them and numbers the
 * positions from 1. Discipline and country inputs go through CueSportsCatalog and
 * WorldCountryCatalog, so records are compared by their normalized codes, not by the raw text.
 */
package com.talnetor

object WorldCueSportRankingContract {
    const val MAX_RANKING_POINTS = 1_000_000
    const val MIN_RANKED_MATCHES = 5

    fun canonicalDisciplineCode(value: String): String? =
        CueSportsCatalog.find(value)?.code

    fun normalizedCountryCode(value: String): String =
        WorldCountryCatalog.normalizedCountryCode(value)

    fun validateQuery(query: WorldRankingQuery): String? = when {
        canonicalDisciplineCode(query.discipline) == null ->
            "UNKNOWN CUE-SPORT DISCIPLINE"
        // The country code is checked only for COUNTRY scope, so a WORLD query passes with any
        // countryCode.
        query.scope == WorldRankingScope.COUNTRY &&
            normalizedCountryCode(query.countryCode).length != 2 ->
            "COUNTRY RANKINGS REQUIRE A 2-LETTER COUNTRY CODE"
        else -> null
    }

    fun validatePerformance(performance: CueSportPlayerPerformance): String? {
        val discipline = canonicalDisciplineCode(performance.disciplineCode)
        val country = normalizedCountryCode(performance.countryCode)
        return when {
            // The checks run in order and only the first failure is reported, so a record with
            // both a bad ID and bad points reports only the ID message.
            performance.playerId.isBlank() ||
                !performance.playerId.startsWith("BHL-") ->
                "PERMANENT BHL PLAYER ID IS REQUIRED"
            discipline == null -> "UNKNOWN CUE-SPORT DISCIPLINE"
            country.length != 2 -> "2-LETTER COUNTRY CODE IS REQUIRED"
            performance.rankingPoints !in 0..MAX_RANKING_POINTS ->
                "RANKING POINTS ARE OUT OF RANGE"
            performance.matchesPlayed < 0 || performance.wins < 0 ||
                performance.losses < 0 ->
                "MATCH COUNTS CANNOT BE NEGATIVE"
            // Matches that are neither wins nor losses are allowed: 10 played with 6 wins and 3
            // losses passes, but 6 wins and 5 losses fails.
            performance.wins + performance.losses > performance.matchesPlayed ->
                "WINS AND LOSSES CANNOT EXCEED MATCHES PLAYED"
            performance.updatedAt < 0L -> "UPDATED TIME CANNOT BE NEGATIVE"
            else -> null
        }
    }

    fun eligibleForRanking(performance: CueSportPlayerPerformance): Boolean =
        validatePerformance(performance) == null &&
            performance.verified &&
            performance.matchesPlayed >= MIN_RANKED_MATCHES

    fun rank(
        performances: List<CueSportPlayerPerformance>,
        query: WorldRankingQuery
    ): List<WorldRankingEntry> {
        validateQuery(query)?.let { throw IllegalArgumentException(it) }
        // One invalid record anywhere in the list, even in another discipline or country, makes
        // the whole call throw an error that names that player.
        val invalid = performances.firstNotNullOfOrNull { performance ->
            validatePerformance(performance)?.let { error ->
                "INVALID PERFORMANCE FOR ${performance.playerId}: $error"
            }
        }
        invalid?.let { throw IllegalArgumentException(it) }

        val discipline = canonicalDisciplineCode(query.discipline)
            ?: error("Validated discipline disappeared")
        val country = normalizedCountryCode(query.countryCode)
        // Ranks more points first, then higher winRate, then more matches, then playerId compared
        // in upper case, so records that tie on every stat still get a repeatable order.
        val comparator = compareByDescending<CueSportPlayerPerformance> {
            it.rankingPoints
        }.thenByDescending { it.winRate }
            .thenByDescending { it.matchesPlayed }

        return performances
            .asSequence()
            .filter(::eligibleForRanking)
            .filter { canonicalDisciplineCode(it.disciplineCode) == discipline }
            .filter { it.competitionDivision == query.competitionDivision }
            .filter {
                query.scope == WorldRankingScope.WORLD ||
                    normalizedCountryCode(it.countryCode) == country
            }
            .sortedWith(comparator.thenBy { it.playerId.uppercase() })
            .mapIndexed { index, performance ->
                WorldRankingEntry(index + 1, performance)
            }
            .toList()
    }
}
