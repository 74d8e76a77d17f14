/*
 * Reads published season records from three Firestore collections and returns them through
 * callbacks that carry a list and an optional error text. Every public load goes through
 * loadSeasonCollection, which needs a signed-in user and a non-blank season id, queries at most
 * 1000 documents for the normalized season, and turns failures into short uppercase messages. Each
 * document is converted by its own mapper. A document that lacks a required number or enum, or
 * fails the ledger contract's validation, is dropped without failing the whole load. On any error
 * the callback gets an empty list with the message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudBhptOfficialLedgerRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Firestore collection names; each public load reads one of them, filtered by the seasonId
     * field.
     */
    private companion object {
        const val OFFICIAL_RESULTS = "bhptOfficialResults"
        const val TOUR_CARDS = "bhptTourCards"
        const val WORLD_SEATS = "bhptWorldChampionshipSeats"
    }

    fun loadResults(seasonId: String, onComplete: (List<BhptOfficialResultRecord>, String?) -> Unit) {
        loadSeasonCollection(OFFICIAL_RESULTS, seasonId) { snapshots, error ->
            if (error != null) {
                onComplete(emptyList(), error)
                return@loadSeasonCollection
            }

            val records = snapshots.mapNotNull { document ->
                officialResultFrom(document)
            }
            onComplete(records, null)
        }
    }

    fun loadTourCards(seasonId: String, onComplete: (List<BhptPublishedTourCard>, String?) -> Unit) {
        loadSeasonCollection(TOUR_CARDS, seasonId) { snapshots, error ->
            if (error != null) {
                onComplete(emptyList(), error)
                return@loadSeasonCollection
            }

            // Sorts by the status constant's name as a string, so the order is alphabetical rather
            // than declaration order. Within a status, display names compare case-insensitively
            // using Locale.ROOT.
            val records = snapshots.mapNotNull { document ->
                tourCardFrom(document)
            }.sortedWith(compareBy<BhptPublishedTourCard> { it.status.name }.thenBy { it.displayName.lowercase(Locale.ROOT) })
            onComplete(records, null)
        }
    }

    fun loadWorldSeats(seasonId: String, onComplete: (List<BhptWorldChampionshipSeat>, String?) -> Unit) {
        loadSeasonCollection(WORLD_SEATS, seasonId) { snapshots, error ->
            if (error != null) {
                onComplete(emptyList(), error)
                return@loadSeasonCollection
            }

            val records = snapshots.mapNotNull { document ->
                worldSeatFrom(document)
            }
            // Callers receive whatever visibleWorldField returns for the valid seats, not the raw
            // parsed list.
            onComplete(BhptOfficialLedgerContract.visibleWorldField(records), null)
        }
    }

    private fun loadSeasonCollection(
        collection: String,
        seasonId: String,
        onComplete: (List<DocumentSnapshot>, String?) -> Unit
    ) {
        // Without a signed-in user the callback runs at once and no query is sent.
        val user = auth.currentUser
        if (user == null) {
            onComplete(emptyList(), "SIGN IN REQUIRED")
            return
        }

        // The season filter is an exact equality match, so " spring " becomes "SPRING" and matches
        // only documents whose stored seasonId is already trimmed and uppercase.
        val cleanSeasonId = seasonId.trim().uppercase(Locale.ROOT)
        // Checked after trimming, so an input of only spaces is rejected here too.
        if (cleanSeasonId.isBlank()) {
            onComplete(emptyList(), "BHPT SEASON ID IS REQUIRED")
            return
        }

        // The query is capped at 1000 documents; any further matches are left out with no error.
        database.collection(collection)
            .whereEqualTo("seasonId", cleanSeasonId)
            .limit(1000)
            .get()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    onComplete(emptyList(), friendlyMessage(task.exception))
                    return@addOnCompleteListener
                }

                // This runs asynchronously when the query finishes, so every load reports its
                // result later, not on return.
                onComplete(task.result.documents, null)
            }
    }

    /**
     * Each required field uses an elvis `return null`, so a missing or non-numeric position or
     * field size, or an unknown class, type or discipline, drops the record before validation. The
     * match percent and publish time fall back to 0.
     */
    private fun officialResultFrom(document: DocumentSnapshot): BhptOfficialResultRecord? {
        val record = BhptOfficialResultRecord(
            resultId = document.getString("resultId") ?: document.id,
            seasonId = document.getString("seasonId").orEmpty(),
            tournamentId = document.getString("tournamentId").orEmpty(),
            eventId = document.getString("eventId").orEmpty(),
            eventName = document.getString("eventName").orEmpty(),
            playerId = document.getString("playerId").orEmpty(),
            displayName = document.getString("displayName").orEmpty(),
            finishingPosition = document.getLong("finishingPosition")?.toInt() ?: return null,
            fieldSize = document.getLong("fieldSize")?.toInt() ?: return null,
            eventClass = enumOrNull<BhptEventClass>(document.getString("eventClass")) ?: return null,
            eventType = enumOrNull<BhptEventType>(document.getString("eventType")) ?: return null,
            discipline = enumOrNull<HutchRatingDiscipline>(document.getString("discipline")) ?: return null,
            verifiedMatchPercent = document.getLong("verifiedMatchPercent")?.toInt() ?: 0,
            publishedAtMillis = document.getLong("publishedAtMillis") ?: 0L
        )
        // A null from validateResult counts as passing; any other value discards the record.
        return record.takeIf { BhptOfficialLedgerContract.validateResult(it) == null }
    }

    private fun tourCardFrom(document: DocumentSnapshot): BhptPublishedTourCard? {
        val record = BhptPublishedTourCard(
            cardId = document.getString("cardId") ?: document.id,
            seasonId = document.getString("seasonId").orEmpty(),
            playerId = document.getString("playerId").orEmpty(),
            displayName = document.getString("displayName").orEmpty(),
            countryCode = document.getString("countryCode").orEmpty(),
            status = enumOrNull<BhptTourCardStatus>(document.getString("status")) ?: return null,
            qualificationSource = document.getString("qualificationSource").orEmpty(),
            validFromMillis = document.getLong("validFromMillis") ?: 0L,
            validUntilMillis = document.getLong("validUntilMillis") ?: 0L,
            publishedAtMillis = document.getLong("publishedAtMillis") ?: 0L
        )
        return record.takeIf { BhptOfficialLedgerContract.validateTourCard(it) == null }
    }

    private fun worldSeatFrom(document: DocumentSnapshot): BhptWorldChampionshipSeat? {
        val record = BhptWorldChampionshipSeat(
            seatId = document.getString("seatId") ?: document.id,
            seasonId = document.getString("seasonId").orEmpty(),
            playerId = document.getString("playerId").orEmpty(),
            displayName = document.getString("displayName").orEmpty(),
            countryCode = document.getString("countryCode").orEmpty(),
            qualificationReason = document.getString("qualificationReason").orEmpty(),
            sourceEventId = document.getString("sourceEventId"),
            publishedAtMillis = document.getLong("publishedAtMillis") ?: 0L
        )
        return record.takeIf { BhptOfficialLedgerContract.validateWorldSeat(it) == null }
    }

    /**
     * The name must match a constant exactly, including case. An unknown name gives null instead
     * of the IllegalArgumentException that enumValueOf throws.
     */
    private inline fun <reified T : Enum<T>> enumOrNull(value: String?): T? {
        if (value == null) return null
        return runCatching { enumValueOf<T>(value) }.getOrNull()
    }

    /**
     * A blank or missing message is read as the ledger not being published yet. Otherwise the
     * checks run in order and the first match wins, so a text that mentions both "permission" and
     * "network" maps to the security message. Unmatched text is cut to 180 characters and
     * uppercased.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val raw = error?.localizedMessage.orEmpty()
        if (raw.isBlank()) return "BHPT OFFICIAL LEDGER IS NOT PUBLISHED YET"

        val lower = raw.lowercase(Locale.ROOT)
        return when {
            lower.contains("permission") -> "BHPT OFFICIAL LEDGER SECURITY SETUP REQUIRED"
            lower.contains("index") -> "BHPT OFFICIAL LEDGER INDEX SETUP REQUIRED"
            lower.contains("network") -> "CHECK YOUR INTERNET CONNECTION"
            else -> raw.take(180).uppercase(Locale.ROOT)
        }
    }
}
