/*
 * Groups a qualification identity with optional ranks, finishes, champion flags and a source event
 * id; every field except identity has a default.
 */
package com.talnetor

data class BhptWorldSeatPlanningCandidate(
    val identity: BhptQualificationIdentity,
    val bhptRank: Int? = null,
    val majorChampion: Boolean = false,
    val continentalChampionshipFinish: Int? = null,
    val challengerSeasonRank: Int? = null,
    val designatedNationalOpenChampion: Boolean = false,
    val worldFinalQualifierFinish: Int? = null,
    val sourceEventId: String? = null,
)
