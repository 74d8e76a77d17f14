/*
 * Creator channel fields: names, location codes, bio, top venues and booking and sponsor flags;
 * active defaults to true.
 */
package com.talnetor

data class CreatorChannelInput(
    val channelName: String,
    val displayName: String,
    val city: String,
    val regionCode: String,
    val countryCode: String,
    val bio: String,
    val topVenues: List<String>,
    val bookingOpen: Boolean,
    val sponsorOpen: Boolean,
    val active: Boolean = true,
)
