/*
 * Immutable manager snapshot whose defaults mean still loading, with no tables, no revoked
 * locators and no error.
 */
package com.talnetor

data class BilliardHutchSmartTableManagerState(
    val loading: Boolean = true,
    val tables: List<BilliardHutchManagedSmartTable> = emptyList(),
    val revokedLocatorCount: Int = 0,
    val errorMessage: String? = null
)
