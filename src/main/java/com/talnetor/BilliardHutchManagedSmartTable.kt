/*
 * Describes one managed smart table and derives its public link only from publicLocator.
 */
package com.talnetor

data class BilliardHutchManagedSmartTable(
    val publicLocator: String,
    val leagueId: String,
    val venueId: String,
    val venueName: String,
    val tableId: String,
    val tableDisplayName: String,
    val active: Boolean,
    val cameraProfileId: String? = null
) {
    /**
     * Computed on each read without a backing field, so the generated equals and copy ignore it.
     */
    val publicUrl: String
        get() = BilliardHutchSmartTableContract.buildUrl(
            BilliardHutchSmartTableLink(
                publicLocator
            )
        )
}
