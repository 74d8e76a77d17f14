/*
 * Holds one live stream entry and derives a match identity from its source, source id and match
 * id. The identity's canonical key is checked against the published match key, and a stream counts
 * as linked to a real match only when that check passes.
 */
package com.talnetor

data class BilliardHutchLiveNowStream(
    val streamId: String,
    val playbackId: String,
    val sessionId: String,
    val title: String,
    val playerOne: String,
    val playerTwo: String,
    val game: String,
    val countryCode: String,
    val race: String,
    val table: String,
    val kind: String,
    val source: String,
    val sourceId: String,
    val matchId: String,
    val status: String,
    val createdAt: Long,
    val testMode: Boolean,
    val watchUrl: String,
    val matchKey: String = "",
    val official: Boolean = false,
    val officialLabel: String = "",
    val scoreOne: Int? = null,
    val scoreTwo: Int? = null,
    val matchState: String = ""
) {
    /**
     * Recomputed from the wire fields on every read, with no caching.
     */
    internal val matchIdentity: BilliardHutchMatchIdentity?
        get() = BilliardHutchMatchIdentity.fromWire(source, sourceId, matchId)

    /** Canonical match key, or null when the published match key disagrees with the derived one. */
    internal val verifiedMatchKey: String?
        get() {
            val derived = matchIdentity?.canonicalKey ?: return null
            val published = matchKey.trim()
            // A blank published key is accepted, and surrounding spaces are ignored, so " k1 "
            // matches a derived "k1" while "k2" against "k1" yields null.
            return derived.takeIf { published.isBlank() || published == it }
        }

    /** True when the stream has a verified match key. */
    val linkedToRealMatch: Boolean
        get() = verifiedMatchKey != null
}
