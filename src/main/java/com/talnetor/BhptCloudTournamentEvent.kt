/*
 * Holds one cloud tournament event: its ids, schedule in epoch milliseconds, venue, status and
 * sanction fields, with value equality and copy from the data class.
 */
package com.talnetor

data class BhptCloudTournamentEvent(
    val tournamentId: String,
    val eventId: String,
    val seasonId: String,
    val name: String,
    val eventType: BhptEventType,
    val eventClass: BhptEventClass,
    val discipline: HutchRatingDiscipline,
    val startsAtMillis: Long,
    val endsAtMillis: Long,
    val venueName: String,
    val city: String,
    val countryCode: String,
    val tournamentStatus: CloudTournamentStatus,
    val tourCardRequired: Boolean,
    val sanctionStatus: BhptSanctionStatus
) {
    /**
     * Worked out from sanctionStatus on every read, so a copy with a new sanctionStatus reports
     * the new value.
     */
    val official: Boolean
        get() = BhptContract.countsAsOfficial(sanctionStatus)
}
