/*
 * Stateless checks and search for cue-sport listings. Both validators test their rules in a fixed
 * order and return only the first failing message, or null when every rule passes. search rejects
 * a bad query first and drops any listing that fails validation. It then narrows the rest by
 * place, type, division, discipline and time window, attaches a great-circle distance, applies the
 * radius and sorts the results.
 */
package com.talnetor

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Discovery contract for Find and Play listings.
 *
 * Validates queries and listings, then filters and ranks candidate listings
 * for a query.
 */
object FindPlayDiscoveryContract {
    const val MAX_RESULTS = 100
    const val MAX_RADIUS_KM = 250.0
    /**
     * Mean Earth radius in kilometres, used only by the haversine formula in distanceKm.
     */
    private const val EARTH_RADIUS_KM = 6_371.0088

    fun validateCoordinate(value: FindPlayCoordinate): String? = when {
        value.latitude !in -90.0..90.0 -> "LATITUDE IS INVALID"
        value.longitude !in -180.0..180.0 -> "LONGITUDE IS INVALID"
        else -> null
    }

    /**
     * A blank country code is allowed here and turns off the country filter in search.
     */
    fun validateQuery(query: FindPlayQuery): String? {
        val country = query.countryCode.trim()
        val radius = query.maxDistanceKm
        return when {
            country.isNotBlank() && WorldCountryCatalog.normalizedCountryCode(country).length != 2 ->
                "USE A 2-LETTER COUNTRY CODE"
            query.disciplines.any { CueSportsCatalog.find(it) == null } -> "UNKNOWN CUE-SPORT DISCIPLINE"
            // Calls validateCoordinate again so the specific latitude or longitude message is
            // returned.
            query.origin != null && validateCoordinate(query.origin) != null -> validateCoordinate(query.origin)
            radius != null && query.origin == null -> "DISTANCE FILTER REQUIRES A LOCATION"
            // The range is open at zero and closed at the top, so 0.0 is rejected and 250.0 is
            // accepted.
            radius != null && (radius <= 0.0 || radius > MAX_RADIUS_KM) -> "DISTANCE MUST BE BETWEEN 0 AND 250 KM"
            // A day end equal to nowMillis passes, which gives TONIGHT an empty-length window
            // starting at now.
            query.timeWindow == FindPlayTimeWindow.TONIGHT &&
                (query.localDayEndMillis == null || query.localDayEndMillis < query.nowMillis) ->
                "TONIGHT SEARCH REQUIRES A VALID LOCAL DAY END"
            query.limit !in 1..MAX_RESULTS -> "RESULT LIMIT MUST BE BETWEEN 1 AND 100"
            else -> null
        }
    }

    /**
     * The earlier structural checks run first, so a listing with several problems reports only the
     * first one.
     */
    fun validateListing(listing: FindPlayListing): String? {
        val country = WorldCountryCatalog.normalizedCountryCode(listing.countryCode)
        val discipline = listing.disciplineCode?.let { CueSportsCatalog.find(it) }
        return when {
            listing.listingId.trim().isBlank() -> "LISTING ID IS REQUIRED"
            listing.title.trim().length < 2 -> "LISTING TITLE IS REQUIRED"
            country.length != 2 -> "LISTING REQUIRES A 2-LETTER COUNTRY CODE"
            listing.city.trim().length < 2 -> "LISTING CITY IS REQUIRED"
            listing.venueName.trim().length < 2 -> "VENUE NAME IS REQUIRED"
            listing.coordinate != null && validateCoordinate(listing.coordinate) != null ->
                validateCoordinate(listing.coordinate)
            listing.disciplineCode != null && discipline == null -> "UNKNOWN CUE-SPORT DISCIPLINE"
            listing.endsAtMillis != null && listing.startsAtMillis != null &&
                listing.endsAtMillis < listing.startsAtMillis -> "LISTING END CANNOT PRECEDE START"
            listing.listingType == FindPlayListingType.POOL_ROOM && listing.roomId.isNullOrBlank() ->
                "POOL ROOM LISTING REQUIRES A ROOM ID"
            listing.listingType in setOf(
                FindPlayListingType.TOURNAMENT,
                FindPlayListingType.LEAGUE,
                FindPlayListingType.LIVE_MATCH,
            ) && listing.eventId.isNullOrBlank() -> "EVENT LISTING REQUIRES AN EVENT ID"
            listing.listingType == FindPlayListingType.LIVE_MATCH && !listing.liveNow ->
                "LIVE MATCH LISTING MUST BE LIVE"
            else -> null
        }
    }

    fun search(candidates: List<FindPlayListing>, query: FindPlayQuery): List<FindPlayResult> {
        require(validateQuery(query) == null) { "INVALID FIND AND PLAY QUERY" }
        // Null means no country filter; otherwise both sides are compared in normalized form.
        val country = WorldCountryCatalog.normalizedCountryCode(query.countryCode)
            .takeUnless { query.countryCode.isBlank() }
        val region = query.regionCode.trim().uppercase()
        val city = query.city.trim()
        val disciplines = query.disciplines
            .mapNotNull { CueSportsCatalog.find(it)?.code }
            .toSet()
        // Seven days is 604,800,000 ms added to nowMillis.
        val sevenDaysEnd = query.nowMillis + 7L * 24L * 60L * 60L * 1_000L

        // Each filter runs lazily per listing. Sorting puts live listings first, then the nearest,
        // then the earliest start, then title compared in lowercase. A missing distance or start
        // sorts after all known values because of the MAX_VALUE fallbacks.
        return candidates.asSequence()
            .filter { validateListing(it) == null }
            .filter { country == null || WorldCountryCatalog.normalizedCountryCode(it.countryCode) == country }
            .filter { region.isBlank() || it.regionCode.trim().uppercase() == region }
            .filter { city.isBlank() || it.city.trim().equals(city, ignoreCase = true) }
            .filter { query.listingTypes.isEmpty() || it.listingType in query.listingTypes }
            .filter { query.competitionDivision == null || it.competitionDivision == query.competitionDivision }
            .filter {
                // Both sides are resolved through CueSportsCatalog.find before comparing codes.
                // The set holds no nulls, so a listing without a discipline is excluded whenever a
                // discipline filter is given.
                disciplines.isEmpty() ||
                    it.disciplineCode?.let { code -> CueSportsCatalog.find(code) }?.code in disciplines
            }
            .filter { listing ->
                when (query.timeWindow) {
                    FindPlayTimeWindow.LIVE_NOW -> listing.liveNow
                    FindPlayTimeWindow.TONIGHT ->
                        overlaps(listing, query.nowMillis, query.localDayEndMillis ?: query.nowMillis)
                    FindPlayTimeWindow.NEXT_7_DAYS -> overlaps(listing, query.nowMillis, sevenDaysEnd)
                    FindPlayTimeWindow.ANY -> true
                }
            }
            .mapNotNull { listing ->
                val distance = if (query.origin != null && listing.coordinate != null) {
                    distanceKm(query.origin, listing.coordinate)
                } else {
                    null
                }
                // With a radius set, listings that have no coordinate are dropped. A distance
                // exactly equal to the radius is kept.
                if (query.maxDistanceKm != null && (distance == null || distance > query.maxDistanceKm)) {
                    null
                } else {
                    FindPlayResult(listing, distance)
                }
            }
            .sortedWith(
                compareByDescending<FindPlayResult> { it.listing.liveNow }
                    .thenBy { it.distanceKm ?: Double.MAX_VALUE }
                    .thenBy { it.listing.startsAtMillis ?: Long.MAX_VALUE }
                    .thenBy { it.listing.title.lowercase() }
            )
            .take(query.limit)
            .toList()
    }

    /**
     * Throws IllegalArgumentException if either coordinate is out of range. For example, two
     * equator points one degree of longitude apart come out at about 111.19 km.
     */
    fun distanceKm(a: FindPlayCoordinate, b: FindPlayCoordinate): Double {
        require(validateCoordinate(a) == null && validateCoordinate(b) == null)
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val latitudeDelta = lat2 - lat1
        val longitudeDelta = Math.toRadians(b.longitude - a.longitude)
        val haversine = sin(latitudeDelta / 2) * sin(latitudeDelta / 2) +
            cos(lat1) * cos(lat2) *
            sin(longitudeDelta / 2) * sin(longitudeDelta / 2)
        // The atan2 form gives the central angle from the haversine value, and doubling it by the
        // radius converts that angle to kilometres.
        return 2 * EARTH_RADIUS_KM * atan2(sqrt(haversine), sqrt(1 - haversine))
    }

    // Live listings always match; undated listings match only when they are pool rooms.
    private fun overlaps(listing: FindPlayListing, windowStart: Long, windowEnd: Long): Boolean {
        if (listing.liveNow) return true
        val start = listing.startsAtMillis ?: return listing.listingType == FindPlayListingType.POOL_ROOM
        // A listing with no end is treated as a single instant at its start.
        val end = listing.endsAtMillis ?: start
        // Both bounds are inclusive: an event starting exactly at windowEnd, or ending exactly at
        // windowStart, still matches.
        return !(start > windowEnd || end < windowStart)
    }
}
