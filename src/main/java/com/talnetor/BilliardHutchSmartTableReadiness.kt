/*
 * Pairs a readiness level with the title and detail text describing it.
 */
package com.talnetor

data class BilliardHutchSmartTableReadiness(
    val level: BilliardHutchSmartTableReadinessLevel,
    val title: String,
    val detail: String
)
