package com.talnetor

/**
 * By default a table is enabled and sorts at order zero.
 */
data class TournamentTable(
    val id: String,
    val displayName: String,
    val isEnabled: Boolean = true,
    val sortOrder: Int = 0
)
