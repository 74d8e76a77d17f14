/*
 * Holds a resolution status plus a match identity that defaults to null.
 */
package com.talnetor

data class BilliardHutchSmartTableResolution(
    val status: BilliardHutchSmartTableResolutionStatus,
    val matchIdentity: BilliardHutchMatchIdentity? = null
)
