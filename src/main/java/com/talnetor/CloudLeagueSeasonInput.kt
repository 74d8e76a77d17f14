/*
 * Season creation data; the registration close time defaults to null when omitted.
 */
package com.talnetor

data class CloudLeagueSeasonInput(
    val seasonName: String,
    val startsAtMillis: Long,
    val endsAtMillis: Long,
    val registrationClosesAtMillis: Long? = null
)
