/*
 * Result for one player: whether they qualified, plus the reasons as plain strings.
 */
package com.talnetor

data class BhptWorldChampionshipDecision(val playerId: String, val qualified: Boolean, val qualificationReasons: List<String>)
