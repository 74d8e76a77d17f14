/*
 * Stores a room's id, location and time zone; rooms default to active.
 */
package com.talnetor

data class WorldRoomRecord(
    val roomId: String,
    val displayName: String,
    val countryCode: String,
    val regionCode: String,
    val city: String,
    val timeZoneId: String,
    val active: Boolean = true
)
