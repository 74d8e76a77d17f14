/*
 * Outcome for one player: qualified flag, resulting status, and an optional qualification source.
 */
package com.talnetor

data class BhptTourCardDecision(
    val playerId: String,
    val qualified: Boolean,
    val status: BhptTourCardStatus,
    val qualificationSource: String?,
)
