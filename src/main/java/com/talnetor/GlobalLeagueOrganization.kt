/*
 * One league organization, identified by id, with its name, region, country code and time-zone id.
 */
package com.talnetor

data class GlobalLeagueOrganization(
    val organizationId: String,
    val name: String,
    val regionName: String,
    val countryCode: String,
    val timeZoneId: String
)
