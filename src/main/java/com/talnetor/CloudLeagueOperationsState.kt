/*
 * Immutable snapshot of league operations data: five record lists that default to empty, a loading
 * flag that starts true, and an optional error message.
 */
package com.talnetor

data class CloudLeagueOperationsState(
    val seasons: List<CloudLeagueSeasonRecord> = emptyList(),
    val divisions: List<CloudLeagueDivisionRecord> = emptyList(),
    val venues: List<CloudLeagueVenueRecord> = emptyList(),
    val participants: List<CloudLeagueParticipantRecord> = emptyList(),
    val matches: List<CloudLeagueMatchRecord> = emptyList(),
    val loading: Boolean = true,
    val errorMessage: String? = null,
)
