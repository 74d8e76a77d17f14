/*
 * Writes a league match assignment into the matchAssignments collection for the signed-in user. It
 * first runs contract validation and checks that the source is LEAGUE. The callback gets null on
 * success or an error message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

internal fun CloudMyMatchRepository.upsertLeagueAssignment(
    input: CloudMatchAssignmentInput,
    onComplete: (String?) -> Unit
) {
    val validationError = CloudMyMatchContract.validate(input)
    if (validationError != null) return onComplete(validationError)
    if (input.source != CloudMatchAssignmentSource.LEAGUE) {
        return onComplete("LEAGUE SOURCE REQUIRED")
    }
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return onComplete("SIGN IN REQUIRED")
    val firestore = FirebaseFirestore.getInstance()
    // Text fields are trimmed, and sourceId is stored a second time as leagueId. Both player ids
    // also go into playerIds as a two-item list, and updatedAt is set by the server.
    val payload = hashMapOf<String, Any>(
        "assignmentId" to input.assignmentId.trim(),
        "source" to input.source.name,
        "sourceId" to input.sourceId.trim(),
        "leagueId" to input.sourceId.trim(),
        "matchId" to input.matchId.trim(),
        "playerIds" to listOf(input.playerOneId.trim(), input.playerTwoId.trim()),
        "playerOneId" to input.playerOneId.trim(),
        "playerTwoId" to input.playerTwoId.trim(),
        "playerOneName" to input.playerOneName.trim(),
        "playerTwoName" to input.playerTwoName.trim(),
        "game" to input.game.trim(),
        "raceTo" to input.raceTo,
        "tableName" to input.tableName.trim(),
        "venue" to input.venue.trim(),
        "roundLabel" to input.roundLabel.trim(),
        "status" to input.status.name,
        "actorUid" to uid,
        "updatedAt" to FieldValue.serverTimestamp()
    )
    input.scheduledAtMillis?.let { payload["scheduledAtMillis"] = it }
    // Venue and table ids are written only as a pair. Because of the merge below, leaving them
    // out, or leaving out scheduledAtMillis, keeps whatever the document already holds.
    if (input.venueId.isNotBlank() && input.tableId.isNotBlank()) {
        payload["venueId"] = input.venueId.trim()
        payload["tableId"] = input.tableId.trim()
    }
    firestore.collection("matchAssignments")
        .document(CloudLeagueContract.safeDocumentId(input.assignmentId))
        .set(payload, SetOptions.merge())
        .addOnCompleteListener { task ->
            onComplete(task.exception?.message?.takeIf { it.isNotBlank() }?.uppercase()?.take(180))
        }
}
