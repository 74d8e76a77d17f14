/*
 * Records one player's tour card for a season: status, qualification source and millisecond
 * validity window.
 */
package com.talnetor

data class BhptTourCard(
    val playerId: String,
    val seasonId: String,
    val status: BhptTourCardStatus,
    val qualificationSource: String,
    val validFromMillis: Long,
    val validUntilMillis: Long,
)
