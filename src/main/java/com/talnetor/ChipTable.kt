/*
 * Immutable seating of a numbered table with two optional player ids.
 */
package com.talnetor

/**
 * The displayName default is the number as text, so table 4 shows "4".
 */
data class ChipTable(
    val number: Int,
    val displayName: String = number.toString(),
    val playerAId: Int?,
    val playerBId: Int?
)
