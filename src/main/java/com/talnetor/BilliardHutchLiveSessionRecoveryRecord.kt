/*
 * Holds the fields needed to rebuild a live session for cleanup, and judges whether they are
 * complete. Owner, session and stream ids must be non-blank. The three match fields must be either
 * all non-blank or all blank after trimming, because a partly set match link makes the record
 * invalid.
 */
package com.talnetor

internal data class BilliardHutchLiveSessionRecoveryRecord(
    val ownerUid: String,
    val sessionId: String,
    val streamId: String,
    val title: String,
    val watchUrl: String,
    val testMode: Boolean,
    val source: String = "",
    val sourceId: String = "",
    val matchId: String = "",
) {
    private val matchLinkValues: List<String>
        get() = listOf(source, sourceId, matchId).map(String::trim)

    val hasLinkedMatch: Boolean
        get() = matchLinkValues.all { value -> value.isNotBlank() }

    /**
     * Example: source "pool" with blank sourceId and matchId gives true here, so isValid turns
     * false.
     */
    val hasPartialMatchLink: Boolean
        get() = matchLinkValues.any { value -> value.isNotBlank() } && !hasLinkedMatch

    val isValid: Boolean
        get() = ownerUid.isNotBlank() &&
            sessionId.isNotBlank() &&
            streamId.isNotBlank() &&
            !hasPartialMatchLink

    /**
     * The record keeps no ingest server, stream key or playback id, so those come back empty.
     */
    fun toCleanupSession(): BilliardHutchLiveSession =
        BilliardHutchLiveSession(
            sessionId = sessionId,
            streamId = streamId,
            ingestServer = "",
            streamKey = "",
            playbackId = "",
            title = title,
            watchUrl = watchUrl,
            testMode = testMode,
            source = source.trim(),
            sourceId = sourceId.trim(),
            matchId = matchId.trim(),
        )
}
