package com.talnetor

/**
 * A calendar day as entered, month and day one-based. Nothing is checked here; range and calendar
 * checks live in BilliardHutchJuniorsContract.validateDate.
 */
data class JuniorDate(
    val year: Int,
    val month: Int,
    val day: Int
)
