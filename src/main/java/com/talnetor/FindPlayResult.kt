/*
 * Pairs a FindPlayListing with a nullable distance in kilometres.
 */
package com.talnetor

data class FindPlayResult(
    val listing: FindPlayListing,
    val distanceKm: Double?
)
