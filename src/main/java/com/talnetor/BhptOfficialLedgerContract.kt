/*
 * Each validator returns the first rule a record breaks as an upper-case message, or null when all
 * rules pass. Rules are checked in a fixed order, so which message is reported depends on that
 * order. The result and tour card checks first call BhptContract and return its message unchanged,
 * and only then apply the ledger checks on IDs, names, country codes and publish times.
 * officialStandings and visibleWorldField throw IllegalArgumentException if any entry fails, and
 * otherwise rank the results through BilliardHutchProTourRankingEngine or dedupe and sort the
 * seats.
 */
package com.talnetor

import java.util.Locale

/**
 * Shared public-ledger rules for official BHPT season data.
 *
 * The contract validates eligibility and display data of official results,
 * published tour cards and world championship seats.
 */
object BhptOfficialLedgerContract {
    /**
     * Matches exactly two ASCII letters of either case; callers trim first, so " gb " passes while
     * "GBR" or "G1" fail.
     */
    private val countryCodePattern = Regex("^[A-Za-z]{2}$")

    fun validateResult(record: BhptOfficialResultRecord): String? {
        // The base contract runs on the converted record first, so its message takes precedence
        // over every ledger check below.
        BhptContract.validateResult(record.asRankingResult())?.let { return it }
        when {
            record.resultId.isBlank() -> return "BHPT OFFICIAL RESULT ID IS REQUIRED"
            record.resultId.containsSingleLineControl() ->
                return "BHPT OFFICIAL RESULT ID MUST BE ONE LINE"
            record.seasonId.isBlank() -> return "BHPT OFFICIAL RESULT REQUIRES SEASON"
            record.seasonId.containsSingleLineControl() ->
                return "BHPT OFFICIAL RESULT SEASON MUST BE ONE LINE"
            record.tournamentId.isBlank() -> return "BHPT OFFICIAL RESULT REQUIRES TOURNAMENT"
            record.tournamentId.containsSingleLineControl() ->
                return "BHPT OFFICIAL RESULT TOURNAMENT MUST BE ONE LINE"
            // Uses the trimmed length, so " A " fails while "Cup" passes.
            record.eventName.trim().length < 3 ->
                return "BHPT OFFICIAL RESULT REQUIRES EVENT NAME"
            record.eventName.containsSingleLineControl() ->
                return "BHPT OFFICIAL RESULT EVENT NAME MUST BE ONE LINE"
            // Zero is accepted; only negative epoch milliseconds are rejected.
            record.publishedAtMillis < 0L -> return "BHPT OFFICIAL RESULT PUBLISH TIME IS INVALID"
        }
        return null
    }

    fun validateTourCard(card: BhptPublishedTourCard): String? {
        // Copies the card's shared fields into a BhptTourCard for the base contract; cardId,
        // displayName, countryCode and publishedAtMillis are checked only in the ledger rules
        // below.
        BhptContract.validateTourCard(
            BhptTourCard(
                playerId = card.playerId,
                seasonId = card.seasonId,
                status = card.status,
                qualificationSource = card.qualificationSource,
                validFromMillis = card.validFromMillis,
                validUntilMillis = card.validUntilMillis,
            )
        )?.let { return it }
        when {
            card.cardId.isBlank() -> return "BHPT TOUR CARD ID IS REQUIRED"
            card.cardId.containsSingleLineControl() ->
                return "BHPT TOUR CARD ID MUST BE ONE LINE"
            card.displayName.trim().length < 2 ->
                return "BHPT TOUR CARD REQUIRES PLAYER NAME"
            card.displayName.containsSingleLineControl() ->
                return "BHPT TOUR CARD PLAYER NAME MUST BE ONE LINE"
            !countryCodePattern.matches(card.countryCode.trim()) ->
                return "BHPT TOUR CARD REQUIRES COUNTRY CODE"
            // A published card may show only these five statuses; any other status fails here even
            // if the base contract accepted it.
            card.status !in setOf(
                BhptTourCardStatus.ACTIVE,
                BhptTourCardStatus.PROTECTED,
                BhptTourCardStatus.EXEMPT,
                BhptTourCardStatus.EXPIRED,
                BhptTourCardStatus.SUSPENDED,
            ) ->
                return "BHPT PUBLISHED TOUR CARD STATUS IS INVALID"
            card.publishedAtMillis < 0L ->
                return "BHPT TOUR CARD PUBLISH TIME IS INVALID"
        }
        return null
    }

    /**
     * Seats get no BhptContract call; the checks run top to bottom and the first failure is
     * returned.
     */
    fun validateWorldSeat(seat: BhptWorldChampionshipSeat): String? = when {
        seat.seatId.isBlank() -> "BHPT WORLD SEAT ID IS REQUIRED"
        seat.seatId.containsSingleLineControl() -> "BHPT WORLD SEAT ID MUST BE ONE LINE"
        seat.seasonId.isBlank() -> "BHPT WORLD SEAT REQUIRES SEASON"
        seat.playerId.isBlank() -> "BHPT WORLD SEAT REQUIRES PLAYER ID"
        seat.displayName.trim().length < 2 -> "BHPT WORLD SEAT REQUIRES PLAYER NAME"
        seat.displayName.containsSingleLineControl() ->
            "BHPT WORLD SEAT PLAYER NAME MUST BE ONE LINE"
        !countryCodePattern.matches(seat.countryCode.trim()) ->
            "BHPT WORLD SEAT REQUIRES COUNTRY CODE"
        seat.qualificationReason.trim().length < 3 ->
            "BHPT WORLD SEAT MUST SHOW QUALIFICATION REASON"
        seat.publishedAtMillis < 0L -> "BHPT WORLD SEAT PUBLISH TIME IS INVALID"
        else -> null
    }

    fun officialStandings(records: List<BhptOfficialResultRecord>): List<BhptRankedPlayer> {
        // Every record is checked again, so a single bad record throws and no partial standings
        // are returned.
        require(records.all { validateResult(it) == null }) {
            "INVALID BHPT OFFICIAL RESULT"
        }
        return BilliardHutchProTourRankingEngine.standings(
            records.map { it.asRankingResult() }
        )
    }

    fun visibleWorldField(
        seats: List<BhptWorldChampionshipSeat>
    ): List<BhptWorldChampionshipSeat> {
        require(seats.all { validateWorldSeat(it) == null }) {
            "INVALID BHPT WORLD CHAMPIONSHIP SEAT"
        }
        // Seats are treated as duplicates when their trimmed, upper-cased playerId matches, so "
        // p1" and "P1" count as one; distinctBy keeps the first seat in list order.
        return seats
            .distinctBy { it.playerId.trim().uppercase(Locale.ROOT) }
            .sortedWith(
                compareBy<BhptWorldChampionshipSeat> {
                    // Seats are sorted by normalised country code, then by lower-cased display
                    // name without trimming, so leading spaces change the order; the sort is
                    // stable, so ties keep their input order.
                    it.countryCode.trim().uppercase(Locale.ROOT)
                }.thenBy { it.displayName.lowercase(Locale.ROOT) }
            )
    }

    /**
     * Only newline, carriage return and tab count; no other control characters are tested.
     */
    private fun String.containsSingleLineControl(): Boolean = any { character ->
        character == '\n' || character == '\r' || character == '\t'
    }
}
