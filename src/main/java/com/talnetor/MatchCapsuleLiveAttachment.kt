/*
 * Immutable pairing of a live match link with an optional stream session and an optional replay
 * URL.
 */
package com.talnetor

data class MatchCapsuleLiveAttachment(
    val liveMatch: BilliardHutchLiveMatchLink,
    val streamSessionId: String? = null,
    val replayUrl: String? = null
)
