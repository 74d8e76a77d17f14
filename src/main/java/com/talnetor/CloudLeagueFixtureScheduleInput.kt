/*
 * Carries a fixture's scheduling time, venue and tables; the id and locator lists default to
 * empty.
 */
package com.talnetor

data class CloudLeagueFixtureScheduleInput(
    val fixtureId: String,
    val scheduledAtMillis: Long,
    val venueId: String,
    val tableNames: List<String>,
    val tableIds: List<String> = emptyList(),
    val tableLocators: List<String> = emptyList(),
)
