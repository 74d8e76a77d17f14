/*
 * Scores individual event results and builds a ranked tour table from them. pointsFor validates a
 * result and scales its placement points by the event class multiplier. standings groups results
 * per normalised player ID, sums those points and tallies wins and other counters. It then sorts
 * the rows by a chain of tie-breakers and numbers them from 1.
 */
package com.talnetor

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object BilliardHutchProTourRankingEngine {

    fun pointsFor(result: BhptEventResult): Int {
        if (BhptContract.validateResult(result) != null) {
            throw IllegalArgumentException("INVALID BHPT EVENT RESULT")
        }

        val placementBase = placementBasePoints(
            finishingPosition = result.finishingPosition,
            fieldSize = result.fieldSize
        )

        val multiplied = placementBase * result.eventClass.rankingMultiplier

        // Results never score below 1 point, even when the multiplied value rounds to zero.
        return max(1, multiplied.roundToInt())
    }

    fun standings(results: List<BhptEventResult>): List<BhptRankedPlayer> {
        // IDs that differ only in case or surrounding spaces merge into one player.
        val grouped = results.groupBy { it.playerId.trim().uppercase() }

        val unranked = grouped.map { (_, playerResults) ->
            playerResults.forEach { result ->
                if (BhptContract.validateResult(result) != null) {
                    throw IllegalArgumentException("INVALID BHPT EVENT RESULT")
                }
            }

            // The name comes from the player's last result in input order; points sum over every
            // result, while events count each distinct ID once.
            BhptRankingRow(
                playerId = playerResults.first().playerId.trim().uppercase(),
                displayName = playerResults.last().displayName.trim(),
                tourPoints = playerResults.sumOf { pointsFor(it) },
                eventsPlayed = playerResults.map { it.eventId }.distinct().size,
                wins = playerResults.count { it.finishingPosition == 1 },
                topFours = playerResults.count { it.finishingPosition <= 4 },
                majorsWon = playerResults.count {
                    it.finishingPosition == 1 && it.eventType == BhptEventType.MAJOR
                },
                worldChampionshipsWon = playerResults.count {
                    it.finishingPosition == 1 && it.eventType == BhptEventType.WORLD_CHAMPIONSHIP
                },
                averageVerifiedMatchPercent = if (playerResults.isEmpty()) {
                    0
                } else {
                    // Integer division truncates, so 90 and 95 average to 92.
                    playerResults.sumOf { it.verifiedMatchPercent } / playerResults.size
                }
            )
        }.sortedWith(
            compareByDescending<BhptRankingRow> { it.tourPoints }
                .thenByDescending { it.wins }
                .thenByDescending { it.majorsWon }
                .thenByDescending { it.worldChampionshipsWon }
                .thenByDescending { it.topFours }
                .thenByDescending { it.averageVerifiedMatchPercent }
                .thenBy { it.displayName.lowercase() }
        )

        // Rows tied on every key still receive distinct consecutive ranks.
        return unranked.mapIndexed { index, row ->
            BhptRankedPlayer(
                rank = index + 1,
                row = row
            )
        }
    }

    private fun placementBasePoints(finishingPosition: Int, fieldSize: Int): Int {
        val fieldDepth = min(fieldSize, 256)
        // Example: 3rd of 400 gives percentile 0.995 and depth 256, so 256 × 0.995 × 0.8 rounds to
        // 204, plus 120 for third place makes 324.
        val percentile = 1.0 - ((finishingPosition - 1).toDouble() / fieldSize.toDouble())

        val placementBonus = when (finishingPosition) {
            1 -> 250
            2 -> 160
            3 -> 120
            4 -> 100
            in 5..8 -> 70
            in 9..16 -> 45
            in 17..32 -> 25
            else -> 10
        }

        // Larger fields (capped at 256) reward a high finishing percentile more
        val fieldDepthBonus = (fieldDepth * percentile * 0.8).roundToInt()

        return placementBonus + fieldDepthBonus
    }
}
