/*
 * A published seat for one player in a season; sourceEventId defaults to null when no event is
 * given.
 */
package com.talnetor

data class BhptWorldChampionshipSeat(val seatId: String, val seasonId: String, val playerId: String, val displayName: String, val countryCode: String, val qualificationReason: String, val sourceEventId: String? = null, val publishedAtMillis: Long)
