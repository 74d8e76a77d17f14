/*
 * Sorts a managed smart table into one of three readiness levels, each with fixed title and detail
 * text. The checks run in a set order: revocation first, then identity completeness and locator
 * validity, and only a table passing both is split by whether a camera guide exists.
 */
package com.talnetor

object BilliardHutchSmartTableReadinessContract {

    fun evaluate(
        table: BilliardHutchManagedSmartTable,
        hasCameraGuide: Boolean
    ): BilliardHutchSmartTableReadiness {
        // Inactivity is tested first, so a revoked table reports QR REVOKED even if its identity
        // fields are also blank.
        if (!table.active) {
            return BilliardHutchSmartTableReadiness(
                level = BilliardHutchSmartTableReadinessLevel.ATTENTION,
                title = "QR REVOKED",
                detail = "This locator is history only. Issue or rotate to an active QR before league-night use."
            )
        }
        // Whitespace-only fields count as blank, and any non-null result from validateLocator is
        // treated as a failed locator.
        if (
            table.leagueId.isBlank() ||
            table.venueId.isBlank() ||
            table.tableId.isBlank() ||
            table.venueName.isBlank() ||
            table.tableDisplayName.isBlank() ||
            BilliardHutchSmartTableContract.validateLocator(table.publicLocator) != null
        ) {
            return BilliardHutchSmartTableReadiness(
                level = BilliardHutchSmartTableReadinessLevel.ATTENTION,
                title = "IDENTITY NEEDS ATTENTION",
                detail = "Permanent venue/table identity or the active QR locator is incomplete."
            )
        }
        // Reached only for an active table with complete identity and a valid locator.
        return if (hasCameraGuide) {
            BilliardHutchSmartTableReadiness(
                level = BilliardHutchSmartTableReadinessLevel.VISION_GUIDE_READY,
                title = "VISION GUIDE READY",
                detail = "QR + permanent table identity + saved camera framing guide are ready. Fresh match calibration is still required."
            )
        } else {
            BilliardHutchSmartTableReadiness(
                level = BilliardHutchSmartTableReadinessLevel.CONNECTED,
                title = "CONNECTED • CAMERA GUIDE NOT SET",
                detail = "QR and permanent table identity are ready now. A league director can seed the first camera guide from Hutch Vision."
            )
        }
    }
}
