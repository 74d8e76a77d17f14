/*
 * Immutable value bundling one live stream's ingest, playback, watch and origin details, with
 * generated equality and copy.
 */
package com.talnetor

/**
 * The last three fields default to empty strings, so callers may omit them.
 */
data class BilliardHutchLiveSession(
    val sessionId: String,
    val streamId: String,
    val ingestServer: String,
    val streamKey: String,
    val playbackId: String,
    val title: String,
    val watchUrl: String,
    val testMode: Boolean,
    val source: String = "",
    val sourceId: String = "",
    val matchId: String = "",
)
