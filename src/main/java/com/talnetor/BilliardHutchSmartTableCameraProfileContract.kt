/*
 * Derives, gates and checks per-table camera framing profiles, and turns a saved profile into
 * guidance text. profileIdForTable builds the id that validate later demands, so a profile id must
 * be produced by it. cleanSetupNote yields notes that already pass validate's length and one-line
 * rules. canSeedFirstGuide decides whether a league assignment may create a first profile, and
 * validate returns the first failing rule's message or hands off to the calibration check.
 */
package com.talnetor

internal object BilliardHutchSmartTableCameraProfileContract {

    const val ORIENTATION_LANDSCAPE = "LANDSCAPE"
    const val CAMERA_FACING_BACK = "BACK"
    const val MAX_SETUP_NOTE_LENGTH = 160
    const val MAX_REVISION = 100000

    fun profileIdForTable(tableId: String): String {
        val normalizedTableId = tableId.trim()
        // Characters other than letters, digits, underscore and hyphen become underscores and at
        // most 100 are kept, so " Table 7 " gives "CAM-Table_7".
        val stableSuffix = normalizedTableId
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
            .take(100)
        return "CAM-$stableSuffix"
    }

    fun cleanSetupNote(value: String): String = value
        .replace(Regex("[\\r\\n\\t]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(MAX_SETUP_NOTE_LENGTH)

    fun hasTrustworthyAssignmentLabels(assignment: CloudMatchAssignment): Boolean {
        val venueLength = assignment.venue.trim().length
        val tableLength = assignment.tableName.trim().length
        // Lengths are counted after trimming, while validate applies the same ranges to untrimmed
        // profile names.
        return venueLength in 2..120 && tableLength in 1..80
    }

    fun canSeedFirstGuide(
        assignment: CloudMatchAssignment,
        isLeagueDirector: Boolean,
        hasExistingProfile: Boolean
    ): Boolean = assignment.source == CloudMatchAssignmentSource.LEAGUE &&
        assignment.hasStableTableIdentity &&
        hasTrustworthyAssignmentLabels(assignment) &&
        isLeagueDirector &&
        !hasExistingProfile

    fun validate(profile: BilliardHutchSmartTableCameraProfile): String? {
        // Rebuilding the id from tableId rejects a profile whose id was made for another table;
        // checks run in order, so only the first failure is reported.
        if (profile.profileId != profileIdForTable(profile.tableId)) {
            return "CAMERA PROFILE ID DOES NOT MATCH THE PERMANENT TABLE"
        }
        if (profile.leagueId.isBlank() || profile.leagueId.length > 120) {
            return "CAMERA PROFILE LEAGUE ID IS INVALID"
        }
        if (profile.venueId.isBlank() || profile.venueId.length > 120) {
            return "CAMERA PROFILE VENUE ID IS INVALID"
        }
        if (profile.tableId.isBlank() || profile.tableId.length > 120) {
            return "CAMERA PROFILE TABLE ID IS INVALID"
        }
        if (profile.venueName.length !in 2..120) {
            return "CAMERA PROFILE VENUE NAME IS INVALID"
        }
        if (profile.tableDisplayName.length !in 1..80) {
            return "CAMERA PROFILE TABLE NAME IS INVALID"
        }
        if (profile.orientation != ORIENTATION_LANDSCAPE) {
            return "SMART TABLE CAMERA PROFILE MUST USE LANDSCAPE"
        }
        if (profile.cameraFacing != CAMERA_FACING_BACK) {
            return "SMART TABLE CAMERA PROFILE MUST USE THE BACK CAMERA"
        }
        if (profile.setupNote.length > MAX_SETUP_NOTE_LENGTH) {
            return "CAMERA PROFILE NOTE IS TOO LONG"
        }
        if (profile.setupNote.any { it == '\n' || it == '\r' || it == '\t' }) {
            return "CAMERA PROFILE NOTE MUST BE ONE LINE"
        }
        // Zero and negative revisions fail, as does anything above 100000.
        if (profile.revision !in 1..MAX_REVISION) {
            return "CAMERA PROFILE REVISION IS INVALID"
        }
        // Once every local rule passes, the outcome is whatever the calibration validator returns.
        return HutchVisionContract.validateCalibration(profile.targetCalibration)
    }

    fun guidanceMessage(profile: BilliardHutchSmartTableCameraProfile): String = buildString {
        append("Saved framing guide • Revision ${profile.revision}. ")
        append("Line the real table up with the ghost outline, then capture a fresh 4-corner calibration for this match.")
        // A blank note adds nothing, so the message then ends after the calibration instruction.
        if (profile.setupNote.isNotBlank()) {
            append(" Setup note: ${profile.setupNote}")
        }
    }
}
