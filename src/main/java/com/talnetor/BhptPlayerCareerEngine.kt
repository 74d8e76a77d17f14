/*
 * Builds one player's career snapshot from their official standing, their highest-priority
 * published tour card and their World Championship seat. The given player id is trimmed and
 * upper-cased, then compared with card, seat and result ids normalized the same way. Counts from
 * the standing default to zero when the player has no standing.
 */
package com.talnetor

import java.util.Locale

object BhptPlayerCareerEngine {
    fun snapshot(
        playerId: String,
        results: List<BhptOfficialResultRecord>,
        tourCards: List<BhptPublishedTourCard>,
        worldSeats: List<BhptWorldChampionshipSeat>,
    ): BhptPlayerCareerSnapshot {
        // For example " ab12 " becomes "AB12"; Locale.ROOT keeps the upper-casing independent of
        // the device locale.
        val cleanId = playerId.trim().uppercase(Locale.ROOT)
        require(cleanId.isNotBlank()) { "BHPT CAREER SNAPSHOT REQUIRES PLAYER ID" }
        val standing = BhptOfficialLedgerContract.officialStandings(results)
            .firstOrNull { it.row.playerId == cleanId }
        // When several cards match, the one with the highest cardPriority is kept, so an ACTIVE
        // card (6) beats an EXPIRED one (2); on a tie the earliest such card wins.
        val tourCard = tourCards
            .filter { it.playerId.trim().uppercase(Locale.ROOT) == cleanId }
            .maxByOrNull { it.cardPriority() }
        val worldSeat = worldSeats.firstOrNull { it.playerId.trim().uppercase(Locale.ROOT) == cleanId }
        val playerResults = results.filter { it.playerId.trim().uppercase(Locale.ROOT) == cleanId }
        // The display name falls back from the standing to the card, the seat, the last matching
        // result and finally the normalized id.
        return BhptPlayerCareerSnapshot(
            playerId = cleanId,
            displayName = standing?.row?.displayName ?: tourCard?.displayName ?: worldSeat?.displayName ?: playerResults.lastOrNull()?.displayName ?: cleanId,
            countryCode = tourCard?.countryCode ?: worldSeat?.countryCode,
            bhptRank = standing?.rank,
            tourPoints = standing?.row?.tourPoints ?: 0,
            eventsPlayed = standing?.row?.eventsPlayed ?: 0,
            wins = standing?.row?.wins ?: 0,
            topFours = standing?.row?.topFours ?: 0,
            majorsWon = standing?.row?.majorsWon ?: 0,
            worldChampionshipsWon = standing?.row?.worldChampionshipsWon ?: 0,
            averageVerifiedMatchPercent = standing?.row?.averageVerifiedMatchPercent ?: 0,
            tourCardStatus = tourCard?.status,
            tourCardQualificationSource = tourCard?.qualificationSource,
            worldChampionshipQualificationReason = worldSeat?.qualificationReason,
        )
    }

    // Higher value wins when a player holds several published cards.
    private fun BhptPublishedTourCard.cardPriority(): Int = when (status) {
        BhptTourCardStatus.ACTIVE -> 6
        BhptTourCardStatus.PROTECTED -> 5
        BhptTourCardStatus.EXEMPT -> 4
        BhptTourCardStatus.SUSPENDED -> 3
        BhptTourCardStatus.EXPIRED -> 2
        BhptTourCardStatus.QUALIFYING -> 1
        BhptTourCardStatus.NONE -> 0
    }
}
