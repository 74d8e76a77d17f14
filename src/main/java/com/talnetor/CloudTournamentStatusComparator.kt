/*
 * Orders tournaments by a fixed status rank, with COMPLETE first and DRAFT last.
 */
package com.talnetor

private class CloudTournamentStatusComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aOrder = when ((a as CloudDirectedTournament).status) {
            CloudTournamentStatus.COMPLETE -> 0
            CloudTournamentStatus.ARCHIVED -> 1
            CloudTournamentStatus.LIVE -> 2
            CloudTournamentStatus.CHECK_IN -> 3
            CloudTournamentStatus.REGISTRATION_OPEN -> 4
            CloudTournamentStatus.DRAFT -> 5
        }
        val bOrder = when ((b as CloudDirectedTournament).status) {
            CloudTournamentStatus.COMPLETE -> 0
            CloudTournamentStatus.ARCHIVED -> 1
            CloudTournamentStatus.LIVE -> 2
            CloudTournamentStatus.CHECK_IN -> 3
            CloudTournamentStatus.REGISTRATION_OPEN -> 4
            CloudTournamentStatus.DRAFT -> 5
        }
        // The lower rank sorts first, so LIVE (2) comes before DRAFT (5). Equal statuses return 0,
        // which leaves the tie for a chained comparator to break.
        return compareValues(aOrder, bOrder)
    }
}
