/*
 * Season with an id and CloudLeagueSeasonStatus; registrationClosesAtMillis must be passed
 * explicitly, even as null.
 */
package com.talnetor

data class CloudLeagueSeasonRecord(
    val seasonId: String,
    val seasonName: String,
    val startsAtMillis: Long,
    val endsAtMillis: Long,
    val registrationClosesAtMillis: Long?,
    val status: CloudLeagueSeasonStatus
)
