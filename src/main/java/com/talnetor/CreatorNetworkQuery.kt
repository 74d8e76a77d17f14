package com.talnetor

/** Location filter for creator network lookups: country, region, optional city, and result limit. */
data class CreatorNetworkQuery(
    val countryCode: String,
    val regionCode: String,
    val city: String = "",
    val limit: Int = 50,
)
