/*
 * One player's raw qualifying-school finish, as given to the engine.
 */
package com.talnetor

data class BhptQSchoolResult(
    val playerId: String,
    val displayName: String,
    val finishingPosition: Int,
    val fieldSize: Int,
    val verifiedMatchPercent: Int
)
