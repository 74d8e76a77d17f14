/*
 * Builds one season's published tour cards and World Championship seats from planning candidates.
 * Each public plan checks the season id, then each candidate's identity and ranked fields, and
 * passes a reduced candidate to BilliardHutchProTourQualificationEngine for the decision. Output
 * records carry trimmed, uppercased ids, and results collapse to one per normalized player id.
 * They are then sorted by a fixed priority table and, for ties, by lowercased display name. Any
 * failed check throws IllegalArgumentException from require and aborts the whole plan, and the
 * object keeps no mutable state.
 */
package com.talnetor

import kotlin.comparisons.thenBy
import kotlin.text.Regex
import kotlin.text.take

object BhptSeasonQualificationPlanner {
    /**
     * Matches exactly two ASCII letters and is applied after trimming, so " us " passes and is
     * published as "US".
     */
    private val countryCodePattern = Regex("^[A-Za-z]{2}$")

    fun tourCardPlan(
        seasonId: String,
        candidates: List<BhptTourCardPlanningCandidate>,
        validFromMillis: Long,
        validUntilMillis: Long,
        policy: BhptQualificationPolicy = BhptQualificationPolicy()
    ): List<BhptPublishedTourCard> {
        validateSeasonId(seasonId)
        // The start may be zero, but the window must not be empty: from 0 until 0 fails, while
        // from 0 until 1 passes.
        require(validFromMillis >= 0L && validUntilMillis > validFromMillis) {
            "BHPT TOUR CARD DATES ARE INVALID"
        }
        // Validation runs inside the mapping, so one bad candidate throws and no partial list is
        // returned. Grouping uses the normalized player id, so "ab1" and " AB1 " become one card:
        // maxBy keeps the highest tourCardPriority, and on a tie the first in input order wins.
        return candidates
            .mapNotNull { candidate ->
                validateIdentity(candidate.identity)
                validateTourCardCandidate(candidate)
                val decision = BilliardHutchProTourQualificationEngine.tourCardDecision(
                    BhptTourCardCandidate(
                        playerId = candidate.identity.playerId,
                        qSchoolFinish = candidate.qSchoolFinish,
                        challengerSeasonRank = candidate.challengerSeasonRank,
                        previousSeasonBhptRank = candidate.previousSeasonBhptRank,
                        designatedOpenChampion = candidate.designatedOpenChampion,
                        approvedPartnerQualifier = candidate.approvedPartnerQualifier,
                        championExemption = candidate.championExemption
                    ),
                    policy
                )
                // A decision that qualifies but names no source is dropped along with unqualified
                // ones, so every published card has a non-null qualificationSource.
                if (!decision.qualified || decision.qualificationSource == null) {
                    null
                } else {
                    // cardId receives the raw ids and normalizes them itself, so the id stays
                    // consistent with the trimmed, uppercased fields set here.
                    BhptPublishedTourCard(
                        cardId = cardId(seasonId, candidate.identity.playerId),
                        seasonId = seasonId.trim().uppercase(),
                        playerId = candidate.identity.playerId.trim().uppercase(),
                        displayName = candidate.identity.displayName.trim(),
                        countryCode = candidate.identity.countryCode.trim().uppercase(),
                        status = decision.status,
                        qualificationSource = decision.qualificationSource,
                        validFromMillis = validFromMillis,
                        validUntilMillis = validUntilMillis,
                        publishedAtMillis = 0L
                    )
                }
            }
            .groupBy { it.playerId }
            .values
            .map { cards -> cards.maxBy { card -> tourCardPriority(card) } }
            .sortedWith(
                compareByDescending<BhptPublishedTourCard> { tourCardPriority(it) }
                    .thenBy { it.displayName.lowercase() }
            )
    }

    fun worldFieldPlan(
        seasonId: String,
        candidates: List<BhptWorldSeatPlanningCandidate>,
        policy: BhptWorldChampionshipPolicy = BhptWorldChampionshipPolicy()
    ): List<BhptWorldChampionshipSeat> {
        validateSeasonId(seasonId)
        // Each player keeps only the seat whose reason has the lowest worldReasonPriority. Among
        // equal priorities, the first seat produced wins.
        return candidates
            .flatMap { candidate ->
                validateIdentity(candidate.identity)
                validateWorldSeatCandidate(candidate)
                val decision = BilliardHutchProTourQualificationEngine.worldChampionshipDecision(
                    BhptWorldChampionshipCandidate(
                        playerId = candidate.identity.playerId,
                        bhptRank = candidate.bhptRank,
                        majorChampion = candidate.majorChampion,
                        continentalChampionshipFinish = candidate.continentalChampionshipFinish,
                        challengerSeasonRank = candidate.challengerSeasonRank,
                        designatedNationalOpenChampion = candidate.designatedNationalOpenChampion,
                        worldFinalQualifierFinish = candidate.worldFinalQualifierFinish
                    ),
                    policy
                )
                // Produces one seat per reason, so a player with an empty reasons list contributes
                // nothing and never reaches the grouping.
                decision.qualificationReasons.map { reason ->
                    BhptWorldChampionshipSeat(
                        seatId = worldSeatId(seasonId, candidate.identity.playerId, reason),
                        seasonId = seasonId.trim().uppercase(),
                        playerId = candidate.identity.playerId.trim().uppercase(),
                        displayName = candidate.identity.displayName.trim(),
                        countryCode = candidate.identity.countryCode.trim().uppercase(),
                        qualificationReason = reason,
                        sourceEventId = candidate.sourceEventId,
                        publishedAtMillis = 0L
                    )
                }
            }
            .groupBy { it.playerId }
            .values
            .map { seats -> seats.minBy { seat -> worldReasonPriority(seat.qualificationReason) } }
            .sortedWith(
                compareBy<BhptWorldChampionshipSeat> {
                    // The ordering is ascending here, so lower numbers come first. This is the
                    // opposite of the tour-card ordering, where higher priorities lead.
                    worldReasonPriority(it.qualificationReason)
                }.thenBy { it.displayName.lowercase() }
            )
    }

    private fun validateSeasonId(seasonId: String) {
        require(seasonId.isNotBlank()) { "BHPT SEASON ID IS REQUIRED" }
        // The check runs on the untrimmed id, so "S1\t" is rejected even though trimming would
        // have removed the tab.
        require(!seasonId.containsSingleLineControl()) { "BHPT SEASON ID MUST BE ONE LINE" }
    }

    private fun validateIdentity(identity: BhptQualificationIdentity) {
        require(identity.playerId.isNotBlank()) { "BHPT QUALIFICATION REQUIRES PLAYER ID" }
        require(!identity.playerId.containsSingleLineControl()) {
            "BHPT QUALIFICATION PLAYER ID MUST BE ONE LINE"
        }
        // The length is taken after trimming: "  A " counts as 1 and fails, while "Al" passes.
        require(identity.displayName.trim().length >= 2) {
            "BHPT QUALIFICATION REQUIRES PLAYER NAME"
        }
        require(!identity.displayName.containsSingleLineControl()) {
            "BHPT QUALIFICATION PLAYER NAME MUST BE ONE LINE"
        }
        // Trimming happens only for this match, so the raw country code may carry spaces; later
        // output trims and uppercases it again.
        require(countryCodePattern.matches(identity.countryCode.trim())) {
            "BHPT QUALIFICATION REQUIRES COUNTRY CODE"
        }
    }

    private fun validateTourCardCandidate(candidate: BhptTourCardPlanningCandidate) {
        candidate.qSchoolFinish.requirePositiveIfPresent {
            "BHPT Q SCHOOL FINISH MUST BE POSITIVE"
        }
        candidate.challengerSeasonRank.requirePositiveIfPresent {
            "BHPT CHALLENGER SEASON RANK MUST BE POSITIVE"
        }
        candidate.previousSeasonBhptRank.requirePositiveIfPresent {
            "BHPT PREVIOUS SEASON RANK MUST BE POSITIVE"
        }
    }

    private fun validateWorldSeatCandidate(candidate: BhptWorldSeatPlanningCandidate) {
        candidate.bhptRank.requirePositiveIfPresent { "BHPT RANK MUST BE POSITIVE" }
        candidate.continentalChampionshipFinish.requirePositiveIfPresent {
            "BHPT CONTINENTAL CHAMPIONSHIP FINISH MUST BE POSITIVE"
        }
        candidate.challengerSeasonRank.requirePositiveIfPresent {
            "BHPT CHALLENGER SEASON RANK MUST BE POSITIVE"
        }
        candidate.worldFinalQualifierFinish.requirePositiveIfPresent {
            "BHPT WORLD FINAL QUALIFIER FINISH MUST BE POSITIVE"
        }
    }

    /**
     * Null means the field is absent and skips the check. Zero or negative values throw, and the
     * message is built only on failure.
     */
    private fun Int?.requirePositiveIfPresent(lazyMessage: () -> String) {
        if (this == null) return
        require(this >= 1) { lazyMessage() }
    }

    private fun String.containsSingleLineControl(): Boolean = any {
        it == '\n' || it == '\r' || it == '\t'
    }

    /**
     * Higher means stronger, and any status not listed ranks 0, below EXPIRED.
     */
    private fun tourCardPriority(card: BhptPublishedTourCard): Int = when (card.status) {
        BhptTourCardStatus.EXEMPT -> 5
        BhptTourCardStatus.PROTECTED -> 4
        BhptTourCardStatus.ACTIVE -> 3
        BhptTourCardStatus.SUSPENDED -> 2
        BhptTourCardStatus.EXPIRED -> 1
        else -> 0
    }

    /**
     * The match is exact and case-sensitive, and lower wins. PROTECTED BHPT RANKING (2) beats
     * CONTINENTAL CHAMPIONSHIP (3) despite the listing order, and an unknown reason gets 99 and
     * sorts last.
     */
    private fun worldReasonPriority(reason: String): Int = when (reason) {
        "BHPT MAJOR CHAMPION" -> 1
        "CONTINENTAL CHAMPIONSHIP" -> 3
        "PROTECTED BHPT RANKING" -> 2
        "DESIGNATED NATIONAL OPEN CHAMPION" -> 4
        "CHALLENGER SEASON LEADER" -> 5
        "WORLD FINAL QUALIFIER" -> 6
        else -> 99
    }

    /**
     * Every character outside A-Z, 0-9, underscore and hyphen becomes a hyphen. For example,
     * season "s1 a" and player "p.7" give "S1 A-P.7" and then "S1-A-P-7". The result is cut to 180
     * characters.
     */
    private fun cardId(seasonId: String, playerId: String): String =
        "${seasonId.trim().uppercase()}-${playerId.trim().uppercase()}"
            .replace(Regex("[^A-Z0-9_-]"), "-")
            .take(180)

    /**
     * The reason is uppercased but not trimmed, and its spaces become hyphens, so "BHPT MAJOR
     * CHAMPION" contributes "BHPT-MAJOR-CHAMPION". The whole id is cut to 220 characters.
     */
    private fun worldSeatId(seasonId: String, playerId: String, reason: String): String =
        "${seasonId.trim().uppercase()}-${playerId.trim().uppercase()}-${reason.uppercase()}"
            .replace(Regex("[^A-Z0-9_-]"), "-")
            .take(220)
}
