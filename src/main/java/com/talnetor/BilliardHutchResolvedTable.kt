/*
 * Identifies one venue table found from a public locator, with display names.
 */
package com.talnetor

data class BilliardHutchResolvedTable(
    val publicLocator: String,
    val venueId: String,
    val tableId: String,
    val venueName: String,
    val tableDisplayName: String,
    val active: Boolean = true,
    val cameraProfileId: String? = null
)
