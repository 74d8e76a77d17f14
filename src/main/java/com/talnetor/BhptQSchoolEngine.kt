/*
 * Ranks qualifying-school results and labels each position against a number of available tour
 * cards. standings checks every result, sorts them, then gives 1-based positions and a projection.
 * cardsEarned calls standings again and keeps only the tour-card rows. Nothing is stored between
 * calls.
 */
package com.talnetor

object BhptQSchoolEngine {

    /**
     * Validates the results, orders them by finishing position, then verified
     * match percent (highest first), then name, and marks each position as
     * earning a tour card, sitting on the cut line or falling outside the cut.
     */
    fun standings(
        results: List<BhptQSchoolResult>,
        tourCardsAvailable: Int
    ): List<BhptQSchoolStanding> {
        require(tourCardsAvailable >= 1) {
            "BHPT Q SCHOOL REQUIRES AT LEAST ONE TOUR CARD"
        }

        results.forEach { result ->
            require(result.playerId.isNotBlank()) {
                "BHPT Q SCHOOL PLAYER ID IS REQUIRED"
            }
            require(result.displayName.trim().length >= 2) {
                "BHPT Q SCHOOL PLAYER NAME IS REQUIRED"
            }
            require(result.fieldSize >= 2) {
                "BHPT Q SCHOOL FIELD SIZE IS INVALID"
            }
            // Each finish is checked only against its own field size, so two results can share a
            // finishing position; the sort then breaks the tie.
            require(result.finishingPosition in 1..result.fieldSize) {
                "BHPT Q SCHOOL FINISH IS INVALID"
            }
            require(result.verifiedMatchPercent in 0..100) {
                "BHPT Q SCHOOL VERIFIED PERCENT IS INVALID"
            }
        }

        val ordered = results.sortedWith(
            compareBy<BhptQSchoolResult> { it.finishingPosition }
                .thenByDescending { it.verifiedMatchPercent }
                .thenBy { it.displayName.lowercase() }
        )

        // With fewer results than cards, every result gets a card and no cut line appears: 3
        // results with 5 cards gives 3.
        val lastCardPosition = tourCardsAvailable.coerceAtMost(ordered.size)

        return ordered.mapIndexed { index, result ->
            val position = index + 1
            val projection = when {
                position <= lastCardPosition -> {
                    BhptQSchoolProjection.TOUR_CARD
                }
                // Only the first position after the last card is the cut line: with 2 cards and 4
                // results, positions 1–2 get cards, 3 is the cut line and 4 is outside.
                position == lastCardPosition + 1 -> {
                    BhptQSchoolProjection.CUT_LINE
                }
                else -> {
                    BhptQSchoolProjection.OUTSIDE_CUT
                }
            }

            BhptQSchoolStanding(
                position = position,
                playerId = result.playerId.trim().uppercase(),
                displayName = result.displayName.trim(),
                projection = projection,
                verifiedMatchPercent = result.verifiedMatchPercent
            )
        }
    }

    fun cardsEarned(
        results: List<BhptQSchoolResult>,
        tourCardsAvailable: Int
    ): List<BhptQSchoolStanding> {
        // An empty result list gives an empty list, but a card count below 1 still fails inside
        // standings.
        return standings(results, tourCardsAvailable).filter {
            it.projection == BhptQSchoolProjection.TOUR_CARD
        }
    }
}
