/*
 * Carries one child match id with its two scores and raceTo value.
 */
package com.talnetor

data class CloudLeagueTeamChildResultInput(
    val matchId: String,
    val scoreOne: Int,
    val scoreTwo: Int,
    val raceTo: Int
)
