/*
 * Holds player fields; TournamentOperatorPlayerContract.validate trims them before checking
 * lengths.
 */
package com.talnetor

data class TournamentOperatorPlayerInput(
    val displayName: String,
    val city: String,
    val regionCode: String,
    val countryCode: String
)
