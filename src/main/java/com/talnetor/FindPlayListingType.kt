/*
 * Names the kinds of listing a FindPlayListing can have.
 */
package com.talnetor

enum class FindPlayListingType {
    POOL_ROOM,
    TOURNAMENT,
    LEAGUE,
    LIVE_MATCH,
    OPEN_PLAY
}
