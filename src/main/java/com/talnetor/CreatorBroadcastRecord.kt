/*
 * Immutable value for one creator broadcast: ids, title, venue location, start time in
 * milliseconds with a zone id, source and timestamps.
 */
package com.talnetor

data class CreatorBroadcastRecord(
    val broadcastId: String,
    val creatorUid: String,
    val title: String,
    val venueName: String,
    val city: String,
    val regionCode: String,
    val startsAtMillis: Long,
    val timeZoneId: String,
    val source: CreatorBroadcastSource,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
