/*
 * Assigns a named table to a tournament match on behalf of the signed-in user. assignTable checks
 * its inputs locally, then runs one Firestore transaction that reads the tournament, match and
 * table reservation documents. It checks director access, the tournament and match status, both
 * players and any existing claim on the table, and then writes the reservation, the match and the
 * tournament's updatedAt together. Only after the transaction succeeds does it add an audit entry
 * and hand onComplete to assignmentRefresh.refreshOne. On failure, onComplete receives a short
 * uppercase message from friendlyMessage.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.Locale

class CloudTournamentTableSchedulerRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Built on the same auth and database instances as this repository; after a successful
     * assignment it refreshes just the one match.
     */
    private val assignmentRefresh = CloudTournamentAssignmentRefreshRepository(auth, database)

    /**
     * Each local validation failure reports its message through onComplete without touching
     * Firestore; the success outcome is whatever refreshOne passes back.
     */
    fun assignTable(
        tournamentId: String,
        matchId: String,
        tableName: String,
        venueId: String = "",
        tableId: String = "",
        onComplete: (String?) -> Unit
    ) {
        val user = auth.currentUser
        // Checked before any read, so a signed-out caller never starts a transaction; user.uid is
        // reused inside the transaction for the director check and actorUid.
        if (user == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val cleanMatchId = matchId.trim()
        val canonical = CloudTournamentTableReservationContract.canonicalLabel(tableName)
        // Both the canonical label and the reservation document id come from the raw tableName,
        // and both must be non-blank.
        val documentId = CloudTournamentTableReservationContract.documentId(tableName)
        val cleanVenueId = venueId.trim()
        val cleanTableId = tableId.trim()
        when {
            cleanMatchId.isBlank() -> onComplete("MATCH ID IS REQUIRED")
            canonical.isBlank() || documentId.isBlank() -> onComplete("TABLE IS REQUIRED")
            // Both ids must be given or both left blank; for example venueId "V1" with a blank
            // tableId fails here.
            cleanVenueId.isBlank() != cleanTableId.isBlank() ->
                onComplete("STABLE VENUE AND TABLE IDS MUST BE PROVIDED TOGETHER")
            // The 120-character limit applies to each id after trimming.
            cleanVenueId.length > 120 || cleanTableId.length > 120 ->
                onComplete("STABLE VENUE OR TABLE ID IS TOO LONG")
            else -> {
                // The reservation id is derived from the table label, so each tournament has one
                // reservation document per table label.
                val tournamentRef = database.collection(TOURNAMENTS).document(tournamentId)
                val matchRef = tournamentRef.collection(MATCHES)
                    .document(CloudTournamentContract.safeDocumentId(cleanMatchId))
                val reservationRef = tournamentRef.collection(TABLE_RESERVATIONS)
                    .document(documentId)
                // All three reads happen before any write, as Firestore transactions require; any
                // IllegalStateException thrown here aborts the transaction, and its message
                // reaches friendlyMessage.
                database.runTransaction { transaction ->
                    val tournament = transaction.get(tournamentRef)
                    val match = transaction.get(matchRef)
                    val reservation = transaction.get(reservationRef)
                    if (!tournament.exists()) throw IllegalStateException("TOURNAMENT NOT FOUND")
                    if (!match.exists()) throw IllegalStateException("MATCH NOT FOUND")
                    // A missing or non-list directorUids becomes empty, so the access check fails;
                    // non-string entries are ignored.
                    val directors = tournament.get("directorUids") as? List<*> ?: emptyList<Any>()
                    if (user.uid !in directors.filterIsInstance<String>()) {
                        throw IllegalStateException("TOURNAMENT DIRECTOR ACCESS REQUIRED")
                    }
                    // An absent or unrecognised status falls back to DRAFT instead of failing;
                    // canOperate then decides whether DRAFT may proceed.
                    val tournamentStatus = runCatching {
                        CloudTournamentStatus.valueOf(tournament.getString("status") ?: "DRAFT")
                    }.getOrDefault(CloudTournamentStatus.DRAFT)
                    if (!CloudTournamentMatchControlContract.canOperate(tournamentStatus)) {
                        throw IllegalStateException(
                            CloudTournamentMatchControlContract.blockedMessage(tournamentStatus)
                        )
                    }
                    // An unrecognised match status is treated as WAITING, which passes the check
                    // below.
                    val status = runCatching {
                        CloudTournamentMatchStatus.valueOf(match.getString("status") ?: "WAITING")
                    }.getOrDefault(CloudTournamentMatchStatus.WAITING)
                    // The table can only change while the match is not LIVE, PAUSED or COMPLETE; a
                    // successful write moves the match to READY.
                    if (
                        status == CloudTournamentMatchStatus.LIVE ||
                        status == CloudTournamentMatchStatus.PAUSED ||
                        status == CloudTournamentMatchStatus.COMPLETE
                    ) {
                        throw IllegalStateException(
                            "STOP OR FINISH THE MATCH BEFORE CHANGING ITS TABLE"
                        )
                    }
                    if (
                        match.getString("playerOneEntrantId").orEmpty().trim().isBlank() ||
                        match.getString("playerTwoEntrantId").orEmpty().trim().isBlank()
                    ) {
                        throw IllegalStateException("BOTH PLAYERS MUST BE KNOWN BEFORE ASSIGNING A TABLE")
                    }
                    // Names need at least two characters after trimming, so "A" fails.
                    if (
                        match.getString("playerOneName").orEmpty().trim().length < 2 ||
                        match.getString("playerTwoName").orEmpty().trim().length < 2
                    ) {
                        throw IllegalStateException(
                            "BOTH PLAYER NAMES MUST BE KNOWN BEFORE ASSIGNING A TABLE"
                        )
                    }
                    // Comparing canonical labels lets the match's current table be assigned again.
                    // Any different table is refused while the match has a non-blank tableName.
                    val currentTable = CloudTournamentTableReservationContract.canonicalLabel(
                        match.getString("tableName").orEmpty()
                    )
                    if (currentTable.isNotBlank() && currentTable != canonical) {
                        throw IllegalStateException("MATCH ALREADY HAS TABLE $currentTable")
                    }
                    // A reservation with a blank matchId, or with this same matchId, can be
                    // reused; one held by another match throws.
                    if (reservation.exists()) {
                        val reservedMatchId = reservation.getString("matchId").orEmpty()
                        if (reservedMatchId.isNotBlank() && reservedMatchId != cleanMatchId) {
                            throw IllegalStateException("TABLE $canonical IS ALREADY IN USE")
                        }
                        // This check runs only when stable ids were supplied. A stored non-blank
                        // venueId or tableId must equal the new one, and blank stored values
                        // accept anything.
                        if (
                            cleanVenueId.isNotBlank() &&
                            ((reservation.getString("venueId").orEmpty().isNotBlank() &&
                                reservation.getString("venueId").orEmpty() != cleanVenueId) ||
                                (reservation.getString("tableId").orEmpty().isNotBlank() &&
                                    reservation.getString("tableId").orEmpty() != cleanTableId))
                        ) {
                            throw IllegalStateException(
                                "SMART TABLE ID DOES NOT MATCH THIS RESERVATION"
                            )
                        }
                    }
                    // Written with merge below, so other reservation fields survive; assignedAt is
                    // reset on every assignment.
                    val reservationValues = hashMapOf<String, Any>(
                        "tableName" to canonical,
                        "matchId" to cleanMatchId,
                        "actorUid" to user.uid,
                        "assignedAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    // Assigning a table clears queueReady and sets the match to READY.
                    val matchValues = hashMapOf<String, Any>(
                        "tableName" to canonical,
                        "status" to "READY",
                        "queueReady" to false,
                        "actorUid" to user.uid,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    // Stable ids are written only when supplied. Without them, any venueId or
                    // tableId already on the reservation or the match is left as it was.
                    if (cleanVenueId.isNotBlank()) {
                        reservationValues["venueId"] = cleanVenueId
                        reservationValues["tableId"] = cleanTableId
                        matchValues["venueId"] = cleanVenueId
                        matchValues["tableId"] = cleanTableId
                    }
                    transaction.set(reservationRef, reservationValues, SetOptions.merge())
                    transaction.update(matchRef, matchValues)
                    transaction.update(
                        tournamentRef,
                        mapOf("updatedAt" to FieldValue.serverTimestamp())
                    )
                }.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        onComplete(friendlyMessage(task.exception))
                    } else {
                        // The audit write is fire-and-forget: its result is not observed and does
                        // not affect onComplete.
                        appendAudit(
                            tournamentId = tournamentId,
                            matchId = cleanMatchId,
                            tableName = canonical,
                            venueId = cleanVenueId,
                            tableId = cleanTableId
                        )
                        assignmentRefresh.refreshOne(
                            tournamentId = tournamentId,
                            matchId = cleanMatchId,
                            onComplete = onComplete
                        )
                    }
                }
            }
        }
    }

    /**
     * Adds nothing if no user is signed in by the time the transaction completes.
     */
    private fun appendAudit(
        tournamentId: String,
        matchId: String,
        tableName: String,
        venueId: String,
        tableId: String
    ) {
        val user = auth.currentUser ?: return
        // For example, venueId "V1" and tableId "T3" append " • SMART TABLE V1/T3".
        val smartTableDetail = if (venueId.isNotBlank() && tableId.isNotBlank()) {
            " • SMART TABLE $venueId/$tableId"
        } else {
            ""
        }
        database.collection(TOURNAMENTS).document(tournamentId).collection(AUDIT).add(
            mapOf(
                "action" to "TABLE_ASSIGNED",
                "detail" to "$matchId • TABLE $tableName$smartTableDetail",
                "actorUid" to user.uid,
                "createdAt" to FieldValue.serverTimestamp()
            )
        )
    }

    /**
     * Turns a failure into a short uppercase message. "network" is checked before "permission",
     * case-insensitively. Any other text, such as the transaction's own "MATCH NOT FOUND", is cut
     * to 180 characters and uppercased with Locale.ROOT, so casing does not depend on the device
     * locale.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val message = error?.localizedMessage.orEmpty()
        return when {
            message.isBlank() -> "TABLE ASSIGNMENT FAILED"
            message.lowercase(Locale.ROOT).contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            message.lowercase(Locale.ROOT).contains("permission") ->
                "TOURNAMENT DIRECTOR CLOUD PERMISSION REQUIRED"
            else -> message.take(180).uppercase(Locale.ROOT)
        }
    }

    /**
     * These are collection names; matches, reservations and audit are subcollections under each
     * tournament document.
     */
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val MATCHES = "matches"
        const val TABLE_RESERVATIONS = "tableReservations"
        const val AUDIT = "audit"
    }
}
