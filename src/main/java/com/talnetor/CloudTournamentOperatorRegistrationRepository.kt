/*
 * Registers a player into a tournament's entrants subcollection on behalf of a signed-in director,
 * inside one Firestore transaction. Inputs are checked first, and any failure goes to onComplete
 * before the database is touched. The transaction reads the tournament and checks director access,
 * open registration, capacity, seed and roster count. Only then does it create the entrant and
 * raise entrantCount. After a commit an audit entry is written and onComplete gets a receipt;
 * otherwise the exception message is turned into a short uppercase message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/**
 * Both Firebase handles default to the shared instances and can be replaced through the
 * constructor.
 */
class CloudTournamentOperatorRegistrationRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    /**
     * onComplete is called once with exactly one non-null argument; knownEntrantCount is the
     * roster size the caller last loaded and serves as an optimistic check against the stored
     * counter.
     */
    fun registerPlayerForFirstEvent(
        tournamentId: String,
        input: TournamentOperatorPlayerInput,
        requestedSeed: Int,
        knownEntrantCount: Int,
        onComplete: (TournamentOperatorPlayerReceipt?, String?) -> Unit,
    ) {
        val tournamentIdMessage = TournamentOperatorPlayerContract.validateTournamentId(tournamentId)
        if (tournamentIdMessage != null) {
            onComplete(null, tournamentIdMessage)
            return
        }
        val validationMessage = TournamentOperatorPlayerContract.validate(input)
        if (validationMessage != null) {
            onComplete(null, validationMessage)
            return
        }
        val user = auth.currentUser
        if (user == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }

        val tournamentReference = database.collection(TOURNAMENTS).document(tournamentId)
        val registrationToken = tournamentReference.collection(ENTRANTS).document().id
        val countryCode = BilliardHutchCloudContract.normalizedCountry(input.countryCode)
        val playerId = TournamentOperatorPlayerContract.permanentPlayerId(registrationToken, countryCode)
        // safeDocumentId's result becomes the document key, while the raw playerId is what goes
        // into the stored fields and the receipt.
        val entrantReference = tournamentReference.collection(ENTRANTS)
            .document(CloudTournamentContract.safeDocumentId(playerId))
        val displayName = input.displayName.trim()

        // Throwing inside this block fails the transaction so neither write happens, and the
        // thrown message later reaches friendlyMessage.
        database.runTransaction { transaction ->
            val snapshot = transaction.get(tournamentReference)
            if (!snapshot.exists()) throw IllegalStateException("TOURNAMENT NOT FOUND")
            val directors = (snapshot.get("directorUids") as? List<*>)
                ?.filterIsInstance<String>()
                .orEmpty()
            if (user.uid !in directors) {
                throw IllegalStateException("TOURNAMENT DIRECTOR ACCESS REQUIRED")
            }
            if (snapshot.getString("status") != "REGISTRATION_OPEN") {
                throw IllegalStateException("REGISTRATION MUST BE OPEN TO ADD PLAYERS")
            }

            val maxEntrants = snapshot.getLong("maxEntrants")?.toInt() ?: 0
            if (maxEntrants !in 1..4096) {
                throw IllegalStateException("TOURNAMENT CAPACITY IS INVALID")
            }
            if (requestedSeed !in 1..maxEntrants) {
                throw IllegalStateException("SEED MUST BE BETWEEN 1 AND $maxEntrants")
            }
            if (knownEntrantCount !in 0..maxEntrants) {
                throw IllegalStateException("REFRESH THE TOURNAMENT ROSTER")
            }
            // Firestore transactions need their reads before any writes, so the existence check is
            // done here.
            if (transaction.get(entrantReference).exists()) {
                throw IllegalStateException("PLAYER ID COLLISION — TRY REGISTRATION AGAIN")
            }

            val storedEntrantCount = snapshot.getLong("entrantCount")?.toInt() ?: 0
            // If another device added players after this caller loaded the roster, the stored
            // count is higher than knownEntrantCount and the write is refused.
            if (storedEntrantCount > knownEntrantCount) {
                throw IllegalStateException("ROSTER CHANGED ON ANOTHER DEVICE — REFRESH AND TRY AGAIN")
            }
            // Past the check above stored ≤ known, so this equals knownEntrantCount; with stored
            // 3, known 3, max 4 the write sets 4, while known 4 reports full.
            val nextEntrantCount = maxOf(storedEntrantCount, knownEntrantCount)
            if (nextEntrantCount >= maxEntrants) {
                throw IllegalStateException("TOURNAMENT IS FULL • $maxEntrants/$maxEntrants")
            }

            transaction.set(entrantReference, mapOf(
                "entrantId" to playerId,
                "playerId" to playerId,
                "displayName" to displayName,
                "displayNameSearch" to BilliardHutchCloudContract.normalizeSearch(displayName),
                "city" to input.city.trim(),
                "regionCode" to input.regionCode.trim().uppercase(Locale.ROOT),
                "countryCode" to countryCode,
                "seed" to requestedSeed,
                "checkedIn" to false,
                "operatorCreated" to true,
                "profileClaimStatus" to CLAIM_LATER,
                "registrationAuthority" to TOURNAMENT_DIRECTOR,
                "actorUid" to user.uid,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            ))
            transaction.update(tournamentReference, mapOf(
                "entrantCount" to nextEntrantCount + 1,
                "updatedAt" to FieldValue.serverTimestamp(),
            ))
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The audit write starts only after the commit and is not awaited, so onComplete
                // runs whatever its outcome.
                appendAudit(
                    tournamentId,
                    user.uid,
                    "${displayName} • $playerId • SEED $requestedSeed",
                )
                onComplete(
                    TournamentOperatorPlayerReceipt(playerId, displayName, requestedSeed),
                    null,
                )
            } else {
                onComplete(null, friendlyMessage(task.exception))
            }
        }
    }

    /**
     * Adds an auto-id document to the tournament's audit subcollection, with detail cut to 180
     * characters.
     */
    private fun appendAudit(tournamentId: String, actorUid: String, detail: String) {
        database.collection(TOURNAMENTS)
            .document(tournamentId)
            .collection(AUDIT)
            .document()
            .set(mapOf(
                "action" to "OPERATOR_PLAYER_REGISTERED",
                "detail" to detail.take(180),
                "actorUid" to actorUid,
                "createdAt" to FieldValue.serverTimestamp(),
            ))
    }

    /**
     * The first matching substring wins, so branch order matters; messages matching no keyword,
     * such as TOURNAMENT NOT FOUND, pass through uppercased and cut to 160 characters.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val raw = error?.localizedMessage.orEmpty()
        return when {
            raw.uppercase(Locale.ROOT).contains("ROSTER CHANGED") ->
                "ROSTER CHANGED ON ANOTHER DEVICE — REFRESH AND TRY AGAIN"
            raw.uppercase(Locale.ROOT).contains("REGISTRATION MUST BE OPEN") ->
                "REGISTRATION MUST BE OPEN TO ADD PLAYERS"
            raw.uppercase(Locale.ROOT).contains("TOURNAMENT IS FULL") ->
                raw.uppercase(Locale.ROOT).take(160)
            raw.uppercase(Locale.ROOT).contains("COLLISION") ->
                "PLAYER ID COLLISION — TRY REGISTRATION AGAIN"
            raw.lowercase(Locale.ROOT).contains("permission") ->
                "TOURNAMENT DIRECTOR ACCESS REQUIRED"
            raw.lowercase(Locale.ROOT).contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            // Reached when the error is null or its message is blank.
            raw.isBlank() -> "PLAYER REGISTRATION FAILED"
            else -> raw.take(160).uppercase(Locale.ROOT)
        }
    }

    /**
     * Collection names plus fixed field values written on each operator-created entrant.
     */
    private companion object {
        const val TOURNAMENTS = "tournaments"
        const val ENTRANTS = "entrants"
        const val AUDIT = "audit"
        const val CLAIM_LATER = "CLAIM_LATER"
        const val TOURNAMENT_DIRECTOR = "TOURNAMENT_DIRECTOR"
    }
}
