/*
 * One ranked, normalized row that the engine builds from a result.
 */
package com.talnetor

data class BhptQSchoolStanding(
    val position: Int,
    val playerId: String,
    val displayName: String,
    val projection: BhptQSchoolProjection,
    val verifiedMatchPercent: Int
)
