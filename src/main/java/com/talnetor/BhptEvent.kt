/*
 * Holds one event's identity, schedule, venue, class and field size, as checked by the validator.
 */
package com.talnetor

data class BhptEvent(
    val eventId: String,
    val seasonId: String,
    val name: String,
    val eventType: BhptEventType,
    val eventClass: BhptEventClass,
    val discipline: HutchRatingDiscipline,
    val startsAtMillis: Long,
    val endsAtMillis: Long,
    val venueName: String,
    val city: String,
    val regionCode: String,
    val countryCode: String,
    val fieldSize: Int,
    val tourCardRequired: Boolean
)
