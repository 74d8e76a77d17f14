/*
 * Checks FindPlayDiscoveryContract's distance-based search and query validation as pure functions.
 * No cloud or UI is involved.
 */
package com.talnetor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FindPlayTest {
    private val austin = FindPlayCoordinate(30.2672, -97.7431)

    /**
     * The listings use "9 ball" and lowercase "us", while the query asks for "9BALL" and "US". The
     * expected matches only hold if search normalizes both before comparing.
     */
    private fun listing(id: String, coordinate: FindPlayCoordinate?, liveNow: Boolean = false) = FindPlayListing(
        listingId = id,
        listingType = if (liveNow) FindPlayListingType.LIVE_MATCH else FindPlayListingType.POOL_ROOM,
        title = "Room $id",
        roomId = "ROOM-$id",
        eventId = "EVENT-$id",
        disciplineCode = "9 ball",
        countryCode = "us",
        regionCode = "TX",
        city = "Austin",
        venueName = "Hall $id",
        coordinate = coordinate,
        liveNow = liveNow
    )

    @Test
    fun searchKeepsListingsInsideTheRadiusLiveFirstThenNearest() {
        // The 50 km radius separates the listings: near and live fall inside, far is outside.
        val query = FindPlayQuery(countryCode = "US", disciplines = setOf("9BALL"), origin = austin, maxDistanceKm = 50.0, nowMillis = 0L)
        val results = FindPlayDiscoveryContract.search(
            listOf(
                listing("far", FindPlayCoordinate(29.7604, -95.3698)),          // Houston, about 235 km
                listing("near", FindPlayCoordinate(30.3072, -97.7431)),         // about 4.4 km north
                listing("nowhere", null),
                listing("live", FindPlayCoordinate(30.5083, -97.6789), liveNow = true),
                listing("bad", FindPlayCoordinate(95.0, 0.0))
            ),
            query
        )
        // Far (about 235 km), the listing with no coordinate and the one with the out-of-range
        // latitude 95 are all dropped. Live comes first although it is about 27.5 km away, ahead
        // of near at about 4.4 km.
        assertEquals(listOf("live", "near"), results.map { it.listing.listingId })
        // The 0.04° latitude step times about 111.19 km per degree gives 4.45 km.
        assertEquals(4.45, results[1].distanceKm!!, 0.05)
        // One degree of longitude on the equator gives 111.19 km, which matches a great-circle
        // distance on an Earth radius of 6371 km.
        assertEquals(111.19, FindPlayDiscoveryContract.distanceKm(FindPlayCoordinate(0.0, 0.0), FindPlayCoordinate(0.0, 1.0)), 0.01)

        assertEquals("DISTANCE FILTER REQUIRES A LOCATION", FindPlayDiscoveryContract.validateQuery(query.copy(origin = null)))
        assertEquals("LATITUDE IS INVALID", FindPlayDiscoveryContract.validateQuery(query.copy(origin = FindPlayCoordinate(-91.0, 0.0))))
        // 251 is rejected while 250 on the next line passes, so the upper bound is inclusive.
        assertEquals("DISTANCE MUST BE BETWEEN 0 AND 250 KM", FindPlayDiscoveryContract.validateQuery(query.copy(maxDistanceKm = 251.0)))
        assertNull(FindPlayDiscoveryContract.validateQuery(query.copy(maxDistanceKm = 250.0)))
    }
}
