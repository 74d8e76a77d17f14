/*
 * Search filters for joinable leagues; an empty city means no city filter, and limit defaults to
 * 50.
 */
package com.talnetor

data class FindJoinLeagueQuery(
    val countryCode: String,
    val regionCode: String,
    val city: String = "",
    val limit: Int = FindJoinLeagueContract.MAX_RESULTS
)
