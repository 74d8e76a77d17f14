/*
 * Immutable record of one player's finish in one event, with field size, classification and
 * verified match percentage.
 */
package com.talnetor

data class BhptEventResult(
    val eventId: String,
    val playerId: String,
    val displayName: String,
    val finishingPosition: Int,
    val fieldSize: Int,
    val eventClass: BhptEventClass,
    val eventType: BhptEventType,
    val discipline: HutchRatingDiscipline,
    val verifiedMatchPercent: Int,
)
