/*
 * Manages the Firestore records that tie a public QR locator to a smart table in a league venue,
 * for signed-in league directors. observeLeagueTables streams the locator collection for one
 * league into a state object that holds one row per permanent table id. createTable,
 * rotateLocator, reissueLocator and revokeLocator each run one transaction that does all of its
 * reads, then its checks, then its writes, and reports back through a callback. Locator documents
 * link to their successors through "replacedBy", and each venue document keeps a name registry
 * that maps a table-name key to the permanent table id that owns it.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.security.SecureRandom
import java.util.Locale

/**
 * Defaults to the shared FirebaseAuth and FirebaseFirestore instances, so tests can pass other
 * instances in.
 */
class BilliardHutchSmartTableManagerRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    private companion object {
        private const val LEAGUES = "leagues"
        private const val VENUES = "venues"
        private const val LOCATORS = "smartTableLocators"
        /**
         * Name of the map field on a venue document that maps a table-name key to the owning
         * "TBL-" table id.
         */
        private const val TABLE_NAME_REGISTRY = "smartTableNameRegistry"

        /**
         * Token symbols: upper and lower case letters and digits without I, O, l, 0 or 1, plus "_"
         * and "-".
         */
        private const val TOKEN_ALPHABET =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789_-"

        private val random = SecureRandom()
    }

    /**
     * Emits states to onState and returns the live registration, which the caller must remove to
     * stop updates; it returns null when no user is signed in.
     */
    fun observeLeagueTables(
        leagueId: String,
        onState: (BilliardHutchSmartTableManagerState) -> Unit,
    ): ListenerRegistration? {
        // Signed out: one error state is emitted and no listener is attached.
        if (auth.currentUser == null) {
            onState(
                BilliardHutchSmartTableManagerState(
                    loading = false,
                    errorMessage = "SIGN IN REQUIRED",
                ),
            )
            return null
        }

        // A loading state is emitted before the first snapshot arrives.
        onState(BilliardHutchSmartTableManagerState(loading = true))

        // Only the first 200 locator documents of the league are read, so rows past that limit
        // never appear.
        return database.collection(LOCATORS)
            .whereEqualTo("leagueId", leagueId)
            .limit(200)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On a listener error the table list is dropped and only the message is shown.
                    onState(
                        BilliardHutchSmartTableManagerState(
                            loading = false,
                            errorMessage = friendlyMessage(error),
                        ),
                    )
                    return@addSnapshotListener
                }

                // A null snapshot is treated as an empty result.
                val documents = snapshot?.documents.orEmpty()
                // Each document becomes a record: a missing publicLocator falls back to the
                // document id, a missing "active" counts as false, and missing text fields become
                // empty.
                val records = documents.mapNotNull { document ->
                    BilliardHutchManagedSmartTable(
                        publicLocator = document.getString("publicLocator") ?: document.id,
                        leagueId = document.getString("leagueId") ?: "",
                        venueId = document.getString("venueId") ?: "",
                        venueName = document.getString("venueName") ?: "",
                        tableId = document.getString("tableId") ?: "",
                        tableDisplayName = document.getString("tableDisplayName") ?: "",
                        active = document.getBoolean("active") == true,
                        cameraProfileId = document.getString("cameraProfileId"),
                    ).takeIf {
                        // A record is kept only if it belongs to this league, validateLocator
                        // returns null for its locator, and it has a venue id, table id, venue
                        // name and table name.
                        it.leagueId == leagueId &&
                            BilliardHutchSmartTableContract.validateLocator(it.publicLocator) == null &&
                            it.venueId.isNotBlank() &&
                            it.tableId.isNotBlank() &&
                            it.venueName.isNotBlank() &&
                            it.tableDisplayName.isNotBlank()
                    }
                }

                // One entry per table id, preferring its active locator.
                val representativeTables = records
                    .groupBy { it.tableId }
                    .values
                    .mapNotNull { group ->
                        group.firstOrNull { it.active } ?: group.firstOrNull()
                    }
                    .sortedWith(
                        compareByDescending<BilliardHutchManagedSmartTable> { it.active }
                            .thenBy { it.venueName.lowercase() }
                            .thenBy { it.tableDisplayName.lowercase() },
                    )

                // revokedLocatorCount counts every inactive record, including ones hidden behind an
                // active locator for the same table id. It can exceed the number of inactive rows
                // shown.
                onState(
                    BilliardHutchSmartTableManagerState(
                        loading = false,
                        tables = representativeTables,
                        revokedLocatorCount = records.count { !it.active },
                    ),
                )
            }
    }

    /**
     * Creates a new permanent table and its first active locator, then calls onComplete with
     * either the table or an error message.
     */
    fun createTable(
        leagueId: String,
        venueId: String,
        venueName: String,
        tableDisplayName: String,
        onComplete: (BilliardHutchManagedSmartTable?, String?) -> Unit,
    ) {
        val currentUser = auth.currentUser
        if (currentUser == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }

        // Inputs are trimmed before they are checked, so "  Table 1 " is stored as "Table 1".
        val cleanLeagueId = leagueId.trim()
        val cleanVenueId = venueId.trim()
        val cleanVenueName = venueName.trim()
        val cleanTableName = tableDisplayName.trim()
        // Only the message of the first failed rule is returned, and in that case Firestore is not
        // touched.
        validateInput(
            leagueId = cleanLeagueId,
            venueId = cleanVenueId,
            venueName = cleanVenueName,
            tableDisplayName = cleanTableName,
        )?.let {
            onComplete(null, it)
            return
        }

        val nameKey = BilliardHutchSmartTableContract.tableNameRegistryKey(cleanTableName)
        // The permanent table id is "TBL-" plus 16 token symbols, 20 characters in all, and it
        // never changes on rotation or reissue.
        val semanticTableId = "TBL-${randomToken(16)}"
        // The locator is made once, outside the transaction, and also serves as the document id.
        val locator = randomToken(24)
        val table = BilliardHutchManagedSmartTable(
            publicLocator = locator,
            leagueId = cleanLeagueId,
            venueId = cleanVenueId,
            venueName = cleanVenueName,
            tableId = semanticTableId,
            tableDisplayName = cleanTableName,
            active = true,
        )

        val leagueReference = database.collection(LEAGUES).document(cleanLeagueId)
        val venueReference = leagueReference
            .collection(VENUES)
            .document(CloudLeagueContract.safeDocumentId(cleanVenueId))
        val locatorReference = database.collection(LOCATORS).document(locator)

        // All three reads come before any write, as a Firestore transaction requires.
        database.runTransaction { transaction ->
            val league = transaction.get(leagueReference)
            val venue = transaction.get(venueReference)
            val existingLocator = transaction.get(locatorReference)

            if (!league.exists()) throw IllegalStateException("LEAGUE NOT FOUND")
            if (!venue.exists()) throw IllegalStateException("SMART TABLE VENUE NOT FOUND")
            // A locator document that already exists aborts the transaction rather than
            // overwriting another table's locator.
            if (existingLocator.exists()) {
                throw IllegalStateException("SMART TABLE QR COLLISION • TRY AGAIN")
            }

            verifyDirectorAndVenue(
                userUid = currentUser.uid,
                leagueData = league.data.orEmpty(),
                venueData = venue.data.orEmpty(),
                expectedVenueId = cleanVenueId,
                expectedVenueName = cleanVenueName,
            )

            // The registry holds one table id per name key, so two names that give the same key
            // clash.
            val registry = tableNameRegistry(venue.data.orEmpty())
            if (registry[nameKey] != null) {
                throw IllegalStateException(
                    "A SMART TABLE NAMED $cleanTableName ALREADY EXISTS AT THIS VENUE",
                )
            }

            // The whole registry map is written back with the new key added.
            transaction.update(
                venueReference,
                TABLE_NAME_REGISTRY,
                registry.toMutableMap().apply { put(nameKey, semanticTableId) },
            )
            transaction.set(
                locatorReference,
                tableValues(table, currentUser.uid, creating = true),
            )
            // The returned table becomes task.result; a thrown message reaches onComplete through
            // friendlyMessage.
            table
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onComplete(task.result, null)
            } else {
                onComplete(null, friendlyMessage(task.exception))
            }
        }
    }

    /**
     * Replaces an active locator with a new one for the same permanent table: the old document is
     * marked inactive and points to its successor.
     */
    fun rotateLocator(
        table: BilliardHutchManagedSmartTable,
        onComplete: (BilliardHutchManagedSmartTable?, String?) -> Unit,
    ) {
        val currentUser = auth.currentUser
        if (currentUser == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        // This check uses the caller's copy; the transaction checks the stored flag again.
        if (!table.active) {
            onComplete(null, "REVOKED TABLE CODES CANNOT BE ROTATED")
            return
        }

        val newLocator = randomToken(24)
        // Everything but the locator is copied, so the table id, names and camera profile carry
        // over.
        val replacement = table.copy(publicLocator = newLocator, active = true)
        val oldReference = database.collection(LOCATORS).document(table.publicLocator)
        val newReference = database.collection(LOCATORS).document(newLocator)

        database.runTransaction { transaction ->
            val oldDocument = transaction.get(oldReference)
            val newDocument = transaction.get(newReference)
            // A locator that is missing or already inactive cannot be rotated, for example when
            // another device has already rotated it.
            if (!oldDocument.exists() || oldDocument.getBoolean("active") != true) {
                throw IllegalStateException("CURRENT SMART TABLE QR IS NO LONGER ACTIVE")
            }
            if (newDocument.exists()) {
                throw IllegalStateException("SMART TABLE QR COLLISION • TRY AGAIN")
            }
            // The stored locator, league, venue and table ids must equal the caller's, so a stale
            // or altered object cannot change another record.
            verifyStoredIdentity(oldDocument.data.orEmpty(), table)

            // "replacedBy" links the old locator to the new one, and reissueLocator follows that
            // link.
            transaction.update(
                oldReference,
                mapOf(
                    "active" to false,
                    "revokedByUid" to currentUser.uid,
                    "revokedAt" to FieldValue.serverTimestamp(),
                    "updatedByUid" to currentUser.uid,
                    "updatedAt" to FieldValue.serverTimestamp(),
                    "replacedBy" to newLocator,
                ),
            )
            transaction.set(
                newReference,
                tableValues(replacement, currentUser.uid, creating = true),
            )
            replacement
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onComplete(task.result, null)
            } else {
                onComplete(null, friendlyMessage(task.exception))
            }
        }
    }

    /**
     * Gives a revoked table a fresh active locator, but only if no locator in its replacement
     * chain is active.
     */
    fun reissueLocator(
        table: BilliardHutchManagedSmartTable,
        onComplete: (BilliardHutchManagedSmartTable?, String?) -> Unit,
    ) {
        val currentUser = auth.currentUser
        if (currentUser == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }
        if (table.active) {
            onComplete(null, "ACTIVE SMART TABLES SHOULD ROTATE THEIR QR INSTEAD")
            return
        }

        val newLocator = randomToken(24)
        val replacement = table.copy(publicLocator = newLocator, active = true)
        val oldReference = database.collection(LOCATORS).document(table.publicLocator)
        val newReference = database.collection(LOCATORS).document(newLocator)
        val leagueReference = database.collection(LEAGUES).document(table.leagueId)
        val venueReference = leagueReference
            .collection(VENUES)
            .document(CloudLeagueContract.safeDocumentId(table.venueId))
        val nameKey = BilliardHutchSmartTableContract.tableNameRegistryKey(table.tableDisplayName)

        database.runTransaction { transaction ->
            val oldDocument = transaction.get(oldReference)
            val newDocument = transaction.get(newReference)
            val league = transaction.get(leagueReference)
            val venue = transaction.get(venueReference)

            // The stored document must exist and be inactive; a missing "active" field counts as
            // inactive here.
            if (!oldDocument.exists() || oldDocument.getBoolean("active") == true) {
                throw IllegalStateException("SMART TABLE IS NOT IN A REISSUABLE REVOKED STATE")
            }
            if (newDocument.exists()) {
                throw IllegalStateException("SMART TABLE QR COLLISION • TRY AGAIN")
            }
            if (!league.exists()) throw IllegalStateException("LEAGUE NOT FOUND")
            if (!venue.exists()) throw IllegalStateException("SMART TABLE VENUE NOT FOUND")

            // Follows "replacedBy" links to the last existing locator. Example: A points to B, B
            // is inactive and points nowhere, so the tail is B and B's "replacedBy" becomes the
            // new locator. An active successor aborts the reissue.
            var tailDocument = oldDocument
            while (true) {
                val successor = tailDocument.getString("replacedBy") ?: break
                // These chained reads still come before every write below.
                val next = transaction.get(database.collection(LOCATORS).document(successor))
                if (!next.exists()) break
                if (next.getBoolean("active") == true) {
                    throw IllegalStateException("SMART TABLE ALREADY HAS AN ACTIVE QR")
                }
                tailDocument = next
            }

            verifyStoredIdentity(oldDocument.data.orEmpty(), table)
            verifyDirectorAndVenue(
                userUid = currentUser.uid,
                leagueData = league.data.orEmpty(),
                venueData = venue.data.orEmpty(),
                expectedVenueId = table.venueId,
                expectedVenueName = table.venueName,
            )

            val registry = tableNameRegistry(venue.data.orEmpty())
            // The name key is either free, and is reclaimed for this table id, or already held by
            // this table.
            val owner = registry[nameKey]
            if (owner != null && owner != table.tableId) {
                throw IllegalStateException(
                    "THIS TABLE NAME IS RESERVED BY A DIFFERENT PERMANENT SMART TABLE ID",
                )
            }
            if (owner == null) {
                transaction.update(
                    venueReference,
                    TABLE_NAME_REGISTRY,
                    registry.toMutableMap().apply { put(nameKey, table.tableId) },
                )
            }

            // The chain tail, not the revoked locator passed in, receives the link to the new
            // locator.
            transaction.update(tailDocument.reference, "replacedBy", newLocator)
            transaction.set(
                newReference,
                tableValues(replacement, currentUser.uid, creating = true),
            )
            replacement
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onComplete(task.result, null)
            } else {
                onComplete(null, friendlyMessage(task.exception))
            }
        }
    }

    /**
     * Deactivates the table's current locator; onComplete gets null on success or an error
     * message.
     */
    fun revokeLocator(table: BilliardHutchManagedSmartTable, onComplete: (String?) -> Unit) {
        val currentUser = auth.currentUser
        if (currentUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        // A table already inactive in the caller's copy is reported as success without touching
        // Firestore.
        if (!table.active) {
            onComplete(null)
            return
        }

        val reference = database.collection(LOCATORS).document(table.publicLocator)
        database.runTransaction { transaction ->
            val document = transaction.get(reference)
            // If the stored document is missing or inactive, the call fails even though the
            // caller's copy is active.
            if (!document.exists() || document.getBoolean("active") != true) {
                throw IllegalStateException("SMART TABLE QR IS ALREADY INACTIVE")
            }
            verifyStoredIdentity(document.data.orEmpty(), table)
            transaction.update(
                reference,
                mapOf(
                    "active" to false,
                    "revokedByUid" to currentUser.uid,
                    "revokedAt" to FieldValue.serverTimestamp(),
                    "updatedByUid" to currentUser.uid,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            )
        }.addOnCompleteListener { task ->
            onComplete(task.exception?.let { friendlyMessage(it) })
        }
    }

    /**
     * Throws unless the user is in the league's "directorUids" list and the venue document matches
     * the expected venue.
     */
    private fun verifyDirectorAndVenue(
        userUid: String,
        leagueData: Map<String, Any?>,
        venueData: Map<String, Any?>,
        expectedVenueId: String,
        expectedVenueName: String,
    ) {
        // A missing or malformed list becomes empty, which rejects every user.
        val directorUids = (leagueData["directorUids"] as? List<*>)
            .orEmpty()
            .filterIsInstance<String>()
        if (userUid !in directorUids) {
            throw IllegalStateException("LEAGUE DIRECTOR AUTHORITY REQUIRED")
        }
        val actualVenueId = venueData["venueId"]?.toString()?.trim().orEmpty()
        val actualVenueName = venueData["displayName"]?.toString()?.trim().orEmpty()
        // A stored venue id is compared only when it is present.
        if (actualVenueId.isNotBlank() && actualVenueId != expectedVenueId) {
            throw IllegalStateException("SMART TABLE VENUE IDENTITY DOES NOT MATCH")
        }
        // The venue name is always compared, ignoring case, so a venue with no stored displayName
        // fails unless the expected name is also empty.
        if (!actualVenueName.equals(expectedVenueName, ignoreCase = true)) {
            throw IllegalStateException("SMART TABLE VENUE NAME DOES NOT MATCH")
        }
    }

    /**
     * Reads the registry field defensively: entries with non-string keys or with null or blank
     * values are dropped, and values are trimmed.
     */
    private fun tableNameRegistry(venueData: Map<String, Any?>): Map<String, String> {
        return (venueData[TABLE_NAME_REGISTRY] as? Map<*, *>)
            .orEmpty()
            .mapNotNull { (key, value) ->
                (key as? String)?.let { registryKey ->
                    value?.toString()?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { registryKey to it }
                }
            }
            .toMap()
    }

    private fun verifyStoredIdentity(
        data: Map<String, Any?>,
        expected: BilliardHutchManagedSmartTable,
    ) {
        // Values are compared as trimmed strings, and missing fields become empty.
        fun stored(name: String): String = data[name]?.toString()?.trim().orEmpty()
        val valid = stored("publicLocator") == expected.publicLocator &&
            stored("leagueId") == expected.leagueId &&
            stored("venueId") == expected.venueId &&
            stored("tableId") == expected.tableId
        if (!valid) {
            throw IllegalStateException("SMART TABLE STORED IDENTITY DOES NOT MATCH")
        }
    }

    /**
     * Returns the message of the first failed rule, or null when all inputs pass; callers pass
     * trimmed values.
     */
    private fun validateInput(
        leagueId: String,
        venueId: String,
        venueName: String,
        tableDisplayName: String,
    ): String? = when {
        leagueId.isBlank() || leagueId.length > 120 -> "LEAGUE ID IS INVALID"
        venueId.isBlank() || venueId.length > 120 -> "VENUE ID IS INVALID"
        // The venue name needs 2 to 120 characters; the table name needs 1 to 80.
        venueName.length !in 2..120 -> "VENUE NAME IS INVALID"
        tableDisplayName.length !in 1..80 -> "TABLE NAME IS REQUIRED"
        // A name whose registry key is blank is rejected even when its length is in range.
        BilliardHutchSmartTableContract.tableNameRegistryKey(tableDisplayName).isBlank() ->
            "TABLE NAME NEEDS A LETTER OR NUMBER"
        else -> null
    }

    /**
     * Builds the full field map for a locator document; creating adds the creator fields.
     */
    private fun tableValues(
        table: BilliardHutchManagedSmartTable,
        actorUid: String,
        creating: Boolean,
    ): Map<String, Any?> = buildMap {
        put("publicLocator", table.publicLocator)
        put("leagueId", table.leagueId)
        put("venueId", table.venueId)
        put("venueName", table.venueName)
        put("tableId", table.tableId)
        put("tableDisplayName", table.tableDisplayName)
        put("active", table.active)
        put("updatedByUid", actorUid)
        // Both timestamps are server-side values, which Firestore fills in when the write commits.
        put("updatedAt", FieldValue.serverTimestamp())
        if (creating) {
            put("createdByUid", actorUid)
            put("createdAt", FieldValue.serverTimestamp())
        }
        // A null or blank camera profile is left out of the map.
        table.cameraProfileId
            ?.takeIf { it.isNotBlank() }
            ?.let { put("cameraProfileId", it) }
    }

    /**
     * Each symbol is drawn on its own from the token alphabet with SecureRandom.nextInt(bound).
     */
    private fun randomToken(length: Int): String = buildString(length) {
        repeat(length) {
            append(TOKEN_ALPHABET[random.nextInt(TOKEN_ALPHABET.length)])
        }
    }

    /**
     * Turns any failure into a display string: an error with a null or blank message gives "SMART
     * TABLE REQUEST FAILED", and any message is upper-cased and cut to 180 characters.
     */
    private fun friendlyMessage(error: Throwable?): String {
        val raw = error?.message?.takeIf { it.isNotBlank() } ?: "SMART TABLE REQUEST FAILED"
        return raw.uppercase(Locale.ROOT).take(180)
    }
}
