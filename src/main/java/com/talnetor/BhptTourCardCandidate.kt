/*
 * Gathers one player's tour card qualification inputs; each route defaults to absent, with null
 * ranks and false flags.
 */
package com.talnetor

data class BhptTourCardCandidate(
    val playerId: String,
    val qSchoolFinish: Int? = null,
    val challengerSeasonRank: Int? = null,
    val previousSeasonBhptRank: Int? = null,
    val designatedOpenChampion: Boolean = false,
    val approvedPartnerQualifier: Boolean = false,
    val championExemption: Boolean = false,
)
