/*
 * Validates seasons, tour cards, events and results, each validator returning the message of the
 * first failing rule or null when every rule passes. Rules are checked top to bottom, so a value
 * that breaks several rules reports only the earliest one.
 */
package com.talnetor

object BhptContract {
    const val MAX_FIELD_SIZE = 1_024

    /**
     * Lengths are measured after trimming, so a name of "  ab " fails.
     */
    fun validateSeason(season: BhptSeason): String? = when {
        season.seasonId.isBlank() -> "BHPT SEASON ID IS REQUIRED"
        season.name.trim().length < 3 -> "BHPT SEASON NAME IS REQUIRED"
        season.startsAtMillis < 0L ||
            season.endsAtMillis < 0L -> "BHPT SEASON DATES CANNOT BE NEGATIVE"
        // Equal start and end fail too, and the negative check runs first, so a negative date
        // never reports this ordering message.
        season.endsAtMillis <= season.startsAtMillis ->
            "BHPT SEASON END MUST BE AFTER START"
        else -> null
    }

    fun validateTourCard(card: BhptTourCard): String? = when {
        card.playerId.isBlank() -> "BHPT TOUR CARD REQUIRES PLAYER ID"
        card.seasonId.isBlank() -> "BHPT TOUR CARD REQUIRES SEASON ID"
        card.qualificationSource.trim().length < 2 ->
            "BHPT TOUR CARD REQUIRES QUALIFICATION SOURCE"
        card.validFromMillis < 0L ||
            card.validUntilMillis < 0L -> "BHPT TOUR CARD DATES CANNOT BE NEGATIVE"
        card.validUntilMillis <= card.validFromMillis ->
            "BHPT TOUR CARD EXPIRY MUST BE AFTER START"
        else -> null
    }

    fun validateEvent(event: BhptEvent): String? = when {
        event.eventId.isBlank() -> "BHPT EVENT ID IS REQUIRED"
        event.seasonId.isBlank() -> "BHPT EVENT REQUIRES SEASON ID"
        event.name.trim().length < 3 -> "BHPT EVENT NAME IS REQUIRED"
        event.startsAtMillis < 0L ||
            event.endsAtMillis < 0L -> "BHPT EVENT DATES CANNOT BE NEGATIVE"
        event.endsAtMillis <= event.startsAtMillis ->
            "BHPT EVENT END MUST BE AFTER START"
        event.venueName.trim().length < 2 -> "BHPT EVENT VENUE IS REQUIRED"
        event.city.trim().length < 2 -> "BHPT EVENT CITY IS REQUIRED"
        event.countryCode.trim().length != 2 ->
            "BHPT EVENT REQUIRES 2-LETTER COUNTRY CODE"
        // The range is inclusive: 2 and 1,024 pass, 1 and 1,025 fail.
        event.fieldSize !in 2..MAX_FIELD_SIZE ->
            "BHPT FIELD SIZE MUST BE BETWEEN 2 AND $MAX_FIELD_SIZE"
        else -> null
    }

    fun validateResult(result: BhptEventResult): String? = when {
        result.eventId.isBlank() -> "BHPT RESULT REQUIRES EVENT ID"
        result.playerId.isBlank() -> "BHPT RESULT REQUIRES PLAYER ID"
        result.displayName.trim().length < 2 ->
            "BHPT RESULT REQUIRES PLAYER NAME"
        result.fieldSize !in 2..MAX_FIELD_SIZE -> "BHPT RESULT FIELD SIZE IS INVALID"
        // Relies on the field size check above, which keeps this range non-empty. For example, a
        // field of 64 allows finishes 1 to 64.
        result.finishingPosition !in 1..result.fieldSize ->
            "BHPT FINISH MUST BE INSIDE THE FIELD"
        result.verifiedMatchPercent !in 0..100 ->
            "BHPT VERIFIED MATCH PERCENT MUST BE 0 TO 100"
        else -> null
    }

    /**
     * Every status other than approved returns false.
     */
    fun countsAsOfficial(status: BhptSanctionStatus): Boolean =
        status == BhptSanctionStatus.APPROVED
}
