/*
 * Carries one player's qualification inputs; each criterion defaults to null or false, so a caller
 * only needs to pass the results it has.
 */
package com.talnetor

data class BhptWorldChampionshipCandidate(val playerId: String, val bhptRank: Int? = null, val majorChampion: Boolean = false, val continentalChampionshipFinish: Int? = null, val challengerSeasonRank: Int? = null, val designatedNationalOpenChampion: Boolean = false, val worldFinalQualifierFinish: Int? = null)
