/*
 * Holds one player's published official result for an event, with its season, tournament and
 * publish time, and converts it into the narrower event result used for rankings.
 */
package com.talnetor

data class BhptOfficialResultRecord(
    val resultId: String,
    val seasonId: String,
    val tournamentId: String,
    val eventId: String,
    val eventName: String,
    val playerId: String,
    val displayName: String,
    val finishingPosition: Int,
    val fieldSize: Int,
    val eventClass: BhptEventClass,
    val eventType: BhptEventType,
    val discipline: HutchRatingDiscipline,
    val verifiedMatchPercent: Int,
    val publishedAtMillis: Long,
) {
    /**
     * Only the fields a ranking needs are copied; resultId, seasonId, tournamentId, eventName and
     * publishedAtMillis are dropped.
     */
    fun asRankingResult(): BhptEventResult = BhptEventResult(
        eventId = eventId,
        playerId = playerId,
        displayName = displayName,
        finishingPosition = finishingPosition,
        fieldSize = fieldSize,
        eventClass = eventClass,
        eventType = eventType,
        discipline = discipline,
        verifiedMatchPercent = verifiedMatchPercent,
    )
}
