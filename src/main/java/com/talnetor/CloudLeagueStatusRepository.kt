/*
 * Moves a league document in the Firestore leagues collection to a new status inside a
 * transaction, and reports through onComplete with null on success or an error message. Sign-in
 * and a non-blank id are checked locally first. The transaction then reads the league again,
 * checks that the caller is a director and that CloudLeagueStatusContract allows the change from
 * the stored status. It then writes the new status with a server timestamp.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import java.util.Locale

class CloudLeagueStatusRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    fun transition(
        leagueId: String,
        target: CloudLeagueStatus,
        onComplete: (String?) -> Unit
    ) {
        val user = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val cleanLeagueId = leagueId.trim()
        if (cleanLeagueId.isBlank()) {
            onComplete("LEAGUE ID IS REQUIRED")
            return
        }

        val ref = database.collection("leagues")
            .document(cleanLeagueId)

        // Reading and updating in one transaction means a concurrent change makes Firestore retry,
        // so the transition check runs against the latest stored status.
        database.runTransaction { transaction: Transaction ->
            val snapshot = transaction.get(ref)
            if (!snapshot.exists()) {
                throw IllegalStateException("LEAGUE NOT FOUND")
            }

            // A missing or non-list directorUids field counts as no directors, so access is
            // denied.
            val directors = ((snapshot.get("directorUids") as? List<*>)
                ?: emptyList<Any?>()).filterIsInstance<String>()
            if (user.uid !in directors) {
                throw IllegalStateException("DIRECTOR ACCESS REQUIRED")
            }

            val currentName = snapshot.getString("status")
                ?: throw IllegalStateException("LEAGUE STATUS IS INVALID")
            // An unknown stored name is rejected rather than mapped to a default status.
            val current = CloudLeagueStatus.values().firstOrNull {
                it.name == currentName
            } ?: throw IllegalStateException("LEAGUE STATUS IS INVALID")

            if (!CloudLeagueStatusContract.canTransition(current, target)) {
                throw IllegalStateException("LEAGUE STATUS TRANSITION IS NOT ALLOWED")
            }

            transaction.update(
                ref,
                mapOf(
                    "status" to target.name,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
        }.addOnCompleteListener { task ->
            onComplete(
                task.exception
                    ?.message
                    ?.takeIf { it.isNotBlank() }
                    ?.uppercase(Locale.ROOT)
                    ?.take(180)
            )
        }
    }
}
