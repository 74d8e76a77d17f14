/*
 * Immutable data class holding one league match's players, venue, table, match and verification
 * statuses, stream, recording, operator note and evidence flag.
 */
package com.talnetor

data class LeagueMatchVerificationRow(
    val matchId: String,
    val playerOneName: String,
    val playerTwoName: String,
    val venue: String,
    val tableName: String,
    val status: CloudLeagueMatchStatus,
    val verificationStatus: HutchMatchVerificationStatus,
    val streamUrl: String,
    val recordingReference: String,
    val operatorNote: String,
    val visionEvidenceReady: Boolean
)
