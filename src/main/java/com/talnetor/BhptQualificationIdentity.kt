/*
 * Groups a player's id, display name and country code together.
 */
package com.talnetor

data class BhptQualificationIdentity(
    val playerId: String,
    val displayName: String,
    val countryCode: String
)
