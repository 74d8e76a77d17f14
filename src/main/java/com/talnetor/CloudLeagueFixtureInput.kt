/*
 * Immutable record of one home-versus-away fixture in a season, division and week, where schedule
 * time, venue and tables may be left unset and status starts as DRAFT.
 */
package com.talnetor

/**
 * As a data class, equality and hashCode cover both lists, so table order matters.
 */
data class CloudLeagueFixtureInput(
    val fixtureId: String,
    val seasonId: String,
    val divisionId: String,
    val weekNumber: Int,
    val homeParticipantId: String,
    val homeParticipantName: String,
    val awayParticipantId: String,
    val awayParticipantName: String,
    val scheduledAtMillis: Long? = null,
    val venueId: String? = null,
    val venueName: String? = null,
    val tableNames: List<String> = emptyList(),
    val status: CloudLeagueFixtureStatus = CloudLeagueFixtureStatus.DRAFT,
    val tableIds: List<String> = emptyList()
)
