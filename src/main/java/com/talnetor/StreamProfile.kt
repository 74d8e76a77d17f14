/*
 * This holds one saved destination: its platform, server URL and stream key.
 */
package com.talnetor

data class StreamProfile(
    val id: String,
    val name: String,
    val platform: StreamPlatform,
    val serverUrl: String,
    val streamKey: String
)
