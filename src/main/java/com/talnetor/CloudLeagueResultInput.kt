/*
 * Holds one match result between two participants and derives its winner.
 */
package com.talnetor

data class CloudLeagueResultInput(
    val matchId: String,
    val participantOneId: String,
    val participantTwoId: String,
    val participantOneName: String,
    val participantTwoName: String,
    val scoreOne: Int,
    val scoreTwo: Int,
    val raceTo: Int
) {
    /**
     * Strict comparison, so a 3–3 tie returns participantTwoId.
     */
    val winnerId: String
        get() = if (scoreOne > scoreTwo) participantOneId else participantTwoId
}
