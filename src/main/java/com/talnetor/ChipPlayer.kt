/*
 * Immutable record of one entrant's chip count and elimination status.
 */
package com.talnetor

data class ChipPlayer(
    val id: Int,
    val name: String,
    val chips: Int,
    val eliminated: Boolean = false
)
