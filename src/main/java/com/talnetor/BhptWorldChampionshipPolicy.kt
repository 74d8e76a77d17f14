/*
 * Cutoff positions for each qualification route, with defaults of 32, 4, 8 and 16.
 */
package com.talnetor

data class BhptWorldChampionshipPolicy(val protectedBhptRankingCut: Int = 32, val continentalFinishCut: Int = 4, val challengerSeasonCut: Int = 8, val worldFinalQualifierCut: Int = 16)
