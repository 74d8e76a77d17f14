/*
 * Creator broadcast details: title, venue location, start instant with its time zone, and source.
 */
package com.talnetor

data class CreatorBroadcastInput(
    val title: String,
    val venueName: String,
    val city: String,
    val regionCode: String,
    val startsAtMillis: Long,
    val timeZoneId: String,
    val source: CreatorBroadcastSource
)
