/*
 * A venue with an id, a name and its tables, which default to none.
 */
package com.talnetor

data class TournamentVenue(
    val id: String,
    val name: String,
    val tables: List<TournamentTable> = emptyList(),
)
