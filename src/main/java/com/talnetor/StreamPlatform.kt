/*
 * These are the supported streaming destinations, each with a display name.
 */
package com.talnetor

enum class StreamPlatform(
    val displayName: String
) {
    FACEBOOK_LIVE("Facebook Live"),
    YOUTUBE_LIVE("YouTube Live"),
    TWITCH("Twitch"),
    CUSTOM_RTMP("Custom RTMP")
}
