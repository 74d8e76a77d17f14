/*
 * Describes a season by id, name, millisecond bounds and an optional championship event id.
 */
package com.talnetor

data class BhptSeason(
    val seasonId: String,
    val name: String,
    val startsAtMillis: Long,
    val endsAtMillis: Long,
    val worldChampionshipEventId: String? = null,
)
