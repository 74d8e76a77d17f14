/*
 * Immutable snapshot of a creator's channel profile, flags and cumulative stats, with whole watch
 * hours derived from the stored minutes.
 */
package com.talnetor

data class CreatorChannelRecord(
    val creatorUid: String,
    val creatorPlayerId: String,
    val channelName: String,
    val displayName: String,
    val city: String,
    val regionCode: String,
    val countryCode: String,
    val bio: String,
    val topVenues: List<String>,
    val bookingOpen: Boolean,
    val sponsorOpen: Boolean,
    val active: Boolean,
    val matchesStreamed: Long,
    val watchMinutes: Long,
    val followerCount: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
) {
    /**
     * Integer division drops partial hours, so 119 minutes gives 1.
     */
    val watchHours: Long get() = watchMinutes / 60L
}
