/*
 * Saves a tournament's payout plan to Firestore after local validation, a sign-in check and a
 * transactional check that the caller directs the tournament and that it has not gone live. The
 * caller gets one onComplete call: null on success, otherwise an uppercase message. After a
 * successful commit, an audit entry is added to the tournament's audit subcollection without
 * waiting for that write.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class CloudTournamentPayoutRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {

    fun savePlan(
        tournamentId: String,
        input: CloudTournamentPayoutInput,
        onComplete: (String?) -> Unit,
    ) {
        // Validation and sign-in failures return before any database read.
        CloudTournamentPayoutContract.validate(input)?.let { error ->
            onComplete(error)
            return
        }
        val user = auth.currentUser ?: run { onComplete("SIGN IN REQUIRED"); return }
        if (tournamentId.isBlank()) { onComplete("TOURNAMENT NOT FOUND"); return }
        val tournamentRef = database.collection(TOURNAMENTS).document(tournamentId.trim())
        // Firestore may rerun this block on contention, so it only reads and checks before the
        // single update. Each error() throws, which aborts the transaction without writing, and
        // the failure reaches onComplete through friendlyMessage.
        database.runTransaction { transaction ->
            val snapshot = transaction.get(tournamentRef)
            if (!snapshot.exists()) error("TOURNAMENT NOT FOUND")
            // A missing or non-list field yields no directors, and non-string entries are ignored,
            // so such documents reject every caller.
            val directors = snapshot.get("directorUids") as? List<*> ?: emptyList<Any>()
            if (user.uid !in directors.filterIsInstance<String>()) error("TOURNAMENT DIRECTOR ACCESS REQUIRED")
            // A missing status and a name outside CloudTournamentStatus both fail as invalid.
            val status = snapshot.getString("status")?.let { runCatching { CloudTournamentStatus.valueOf(it) }.getOrNull() }
                ?: error("TOURNAMENT STATUS IS INVALID")
            // Only these three statuses lock the plan; any other valid status allows it to be
            // overwritten.
            if (status == CloudTournamentStatus.LIVE || status == CloudTournamentStatus.COMPLETE || status == CloudTournamentStatus.ARCHIVED) {
                error("PAYOUT PLAN IS LOCKED AFTER THE TOURNAMENT GOES LIVE")
            }
            transaction.update(tournamentRef, mapOf(
                "prizePoolCents" to input.prizePoolCents,
                "payoutPercentages" to input.percentages,
                "payoutLockedByUid" to user.uid,
                "payoutLockedAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            ))
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // For percentages [50, 30, 20], the detail ends "1=50% • 2=30% • 3=20%". The audit
                // write is not awaited, and its outcome does not change the result.
                appendAudit(tournamentId.trim(), user.uid, "POOL ${CloudTournamentPayoutContract.dollars(input.prizePoolCents)} • ${input.percentages.mapIndexed { i, p -> "${i + 1}=$p%" }.joinToString(" • ")}")
                onComplete(null)
            } else onComplete(friendlyMessage(task.exception))
        }
    }

    private fun appendAudit(tournamentId: String, actorUid: String, detail: String) {
        database.collection(TOURNAMENTS).document(tournamentId).collection(AUDIT).add(mapOf(
            "action" to "PAYOUT_PLAN_SAVED",
            "detail" to detail.take(300),
            "actorUid" to actorUid,
            "createdAt" to FieldValue.serverTimestamp(),
        ))
    }

    /**
     * Checks run in order, so a message naming both network and permission maps to the connection
     * hint. Any other message is cut to 180 characters and then uppercased.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val raw = error?.localizedMessage.orEmpty()
        return when {
            raw.isBlank() -> "PAYOUT PLAN SAVE FAILED"
            raw.lowercase().contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            raw.lowercase().contains("permission") -> "TOURNAMENT DIRECTOR ACCESS REQUIRED"
            else -> raw.take(180).uppercase()
        }
    }

    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val AUDIT = "audit"
    }
}
