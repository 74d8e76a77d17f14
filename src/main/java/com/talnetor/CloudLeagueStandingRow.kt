/*
 * One participant's line in a standings table.
 */
package com.talnetor

data class CloudLeagueStandingRow(
    val participantId: String,
    val displayName: String,
    val played: Int,
    val wins: Int,
    val losses: Int,
    val pointsFor: Int,
    val pointsAgainst: Int,
    val standingPoints: Int
) {
    /**
     * Computed on each read: 40 for and 32 against gives 8.
     */
    val pointDifferential: Int get() = pointsFor - pointsAgainst
}
