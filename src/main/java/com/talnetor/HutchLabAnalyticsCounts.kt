/*
 * Holds ten event tallies for one reporting window; every tally defaults to zero, so a summary can
 * still be built when some events never happened.
 */
package com.talnetor

data class HutchLabAnalyticsCounts(
    val appSessions: Int = 0,
    val schedulePreviews: Int = 0,
    val scheduleWeeksSaved: Int = 0,
    val fixturesScheduled: Int = 0,
    val myMatchesPublished: Int = 0,
    val teamPairingsAdded: Int = 0,
    val teamLineupsLocked: Int = 0,
    val liveSessionsCreated: Int = 0,
    val liveSessionsEnded: Int = 0,
    val resultsFinalized: Int = 0
)
