/*
 * Derives a request's match identity from its wire fields through
 * BilliardHutchMatchIdentity.fromWire, exposing its canonical key or null.
 */
package com.talnetor

val BilliardHutchLiveSessionRequest.matchIdentity: BilliardHutchMatchIdentity?
    get() = BilliardHutchMatchIdentity.fromWire(
        source = source,
        sourceId = sourceId,
        matchId = matchId,
    )

val BilliardHutchLiveSessionRequest.canonicalMatchKey: String?
    get() = matchIdentity?.canonicalKey
