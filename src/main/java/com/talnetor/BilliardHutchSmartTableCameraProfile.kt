/*
 * Describes one table's camera setup: league, venue and table identifiers, a target calibration,
 * orientation, facing, note and revision, defaulting to landscape, back and 1.
 */
package com.talnetor

data class BilliardHutchSmartTableCameraProfile(
    val profileId: String,
    val leagueId: String,
    val venueId: String,
    val tableId: String,
    val venueName: String,
    val tableDisplayName: String,
    val targetCalibration: HutchVisionTableCalibration,
    val orientation: String = "LANDSCAPE",
    val cameraFacing: String = "BACK",
    val setupNote: String = "",
    val revision: Int = 1,
)
