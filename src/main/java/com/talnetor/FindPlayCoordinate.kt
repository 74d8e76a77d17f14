package com.talnetor

/**
 * A point in degrees. Nothing is checked here; FindPlayDiscoveryContract.validateCoordinate
 * accepts latitude -90..90 and longitude -180..180.
 */
data class FindPlayCoordinate(
    val latitude: Double,
    val longitude: Double
)
