/*
 * Carries the same qualification inputs as the plain candidate, but keyed by a qualification
 * identity object instead of a player id string.
 */
package com.talnetor

data class BhptTourCardPlanningCandidate(
    val identity: BhptQualificationIdentity,
    val qSchoolFinish: Int? = null,
    val challengerSeasonRank: Int? = null,
    val previousSeasonBhptRank: Int? = null,
    val designatedOpenChampion: Boolean = false,
    val approvedPartnerQualifier: Boolean = false,
    val championExemption: Boolean = false,
)
