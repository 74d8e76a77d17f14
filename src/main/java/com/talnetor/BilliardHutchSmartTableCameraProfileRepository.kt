/*
 * Loads and saves camera calibration profiles for individual tables, stored as entries in one map
 * field on a Firestore venue document nested under a league. Loading checks sign-in, trims the ids
 * and reads the venue document. It then picks the entry keyed by profileIdForTable, rebuilds and
 * validates it, and checks that its ids match the request. Saving runs a transaction that reads
 * the league and venue, checks director membership and venue identity, then writes the whole map
 * back with the new entry, a bumped revision and the original creation time. Both report through a
 * callback carrying either a profile or an uppercase message.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Defaults to the shared FirebaseAuth and Firestore instances; callers can inject other instances.
 */
class BilliardHutchSmartTableCameraProfileRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    /**
     * The callback receives a profile or a message, or both null when the ids are blank or the
     * venue holds no entry for this table, so callers can tell an absent profile from a failure.
     */
    fun loadForTable(
        leagueId: String,
        venueId: String,
        tableId: String,
        onComplete: (BilliardHutchSmartTableCameraProfile?, String?) -> Unit
    ) {
        if (auth.currentUser == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }

        val cleanLeagueId = leagueId.trim()
        val cleanVenueId = venueId.trim()
        val cleanTableId = tableId.trim()
        // Blank ids after trimming return (null, null) without any read, the same result as a
        // missing profile.
        if (cleanLeagueId.isBlank() || cleanVenueId.isBlank() || cleanTableId.isBlank()) {
            onComplete(null, null)
            return
        }

        database.collection(LEAGUES)
            .document(cleanLeagueId)
            .collection(VENUES)
            .document(CloudLeagueContract.safeDocumentId(cleanVenueId))
            .get()
            .addOnCompleteListener { venueTask ->
                if (!venueTask.isSuccessful) {
                    onComplete(null, venueTask.exception.friendlyMessage())
                    return@addOnCompleteListener
                }
                val venueSnapshot = venueTask.result
                if (venueSnapshot == null || !venueSnapshot.exists()) {
                    onComplete(null, "SMART TABLE VENUE NOT FOUND")
                    return@addOnCompleteListener
                }

                val profileId = BilliardHutchSmartTableCameraProfileContract.profileIdForTable(cleanTableId)
                // A missing profiles field, a missing key or a non-map value all end in (null,
                // null) rather than an error.
                val profileData = (venueSnapshot.get(PROFILES_FIELD) as? Map<*, *>)
                    ?.get(profileId) as? Map<*, *>
                    ?: run {
                        onComplete(null, null)
                        return@addOnCompleteListener
                    }
                val profile = profileFromData(profileData)
                val validationError = profile?.let(BilliardHutchSmartTableCameraProfileContract::validate)
                // An entry that validates is still rejected if its stored ids differ from the
                // trimmed request, e.g. an entry under table "7"'s key whose tableId reads "8".
                if (
                    profile == null ||
                    validationError != null ||
                    profile.leagueId != cleanLeagueId ||
                    profile.venueId != cleanVenueId ||
                    profile.tableId != cleanTableId
                ) {
                    // A validation message is reported when present; otherwise an id mismatch or
                    // an unparseable entry gets the generic message.
                    onComplete(null, validationError ?: "SAVED CAMERA PROFILE IS INVALID")
                    return@addOnCompleteListener
                }
                onComplete(profile, null)
            }
    }

    fun saveForLeagueTable(
        leagueId: String,
        venueId: String,
        tableId: String,
        venueName: String,
        tableDisplayName: String,
        calibration: HutchVisionTableCalibration,
        setupNote: String,
        replaceExisting: Boolean = true,
        onComplete: (BilliardHutchSmartTableCameraProfile?, String?) -> Unit
    ) {
        val actor = auth.currentUser
        if (actor == null) {
            onComplete(null, "SIGN IN REQUIRED")
            return
        }

        val cleanLeagueId = leagueId.trim()
        val cleanVenueId = venueId.trim()
        val cleanTableId = tableId.trim()
        val cleanVenueName = venueName.trim()
        val cleanTableName = tableDisplayName.trim()
        val cleanSetupNote = BilliardHutchSmartTableCameraProfileContract.cleanSetupNote(setupNote)
        val profileId = BilliardHutchSmartTableCameraProfileContract.profileIdForTable(cleanTableId)

        val leagueReference = database.collection(LEAGUES).document(cleanLeagueId)
        val venueReference = leagueReference
            .collection(VENUES)
            .document(CloudLeagueContract.safeDocumentId(cleanVenueId))

        // Reads and the write share one transaction, so rewriting the whole map cannot drop a
        // concurrent save; each error() call throws, failing the task, and its message reaches the
        // callback through friendlyMessage.
        database.runTransaction { transaction ->
            val leagueSnapshot = transaction.get(leagueReference)
            val venueSnapshot = transaction.get(venueReference)
            if (!leagueSnapshot.exists()) error("LEAGUE NOT FOUND")
            if (!venueSnapshot.exists()) error("SMART TABLE VENUE NOT FOUND")

            // Only uids listed in the league's directorUids may save; non-string entries are
            // ignored and a missing field lets nobody through.
            val directorUids = (leagueSnapshot.get("directorUids") as? List<*>)
                .orEmpty()
                .mapNotNull { it as? String }
            if (actor.uid !in directorUids) error("LEAGUE DIRECTOR AUTHORITY REQUIRED")

            val canonicalVenueId = venueSnapshot.getString("venueId")?.trim().orEmpty()
            val canonicalVenueName = venueSnapshot.getString("displayName")?.trim().orEmpty()
            // A venue without a stored venueId skips the id check, but the display name must
            // always match ignoring case, so a blank stored displayName only accepts a blank
            // venueName.
            if (canonicalVenueId.isNotBlank() && canonicalVenueId != cleanVenueId) {
                error("CAMERA PROFILE VENUE IDENTITY DOES NOT MATCH")
            }
            if (!canonicalVenueName.equals(cleanVenueName, ignoreCase = true)) {
                error("CAMERA PROFILE VENUE NAME DOES NOT MATCH")
            }

            val profilesData = venueSnapshot.get(PROFILES_FIELD) as? Map<*, *>
            // Entries with non-string keys or non-map values are dropped here, so they disappear
            // when the map is written back.
            val currentProfiles = profilesData
                ?.mapNotNull { (id, value) ->
                    (id as? String)?.let { key ->
                        (value as? Map<*, *>)?.let { map -> key to map }
                    }
                }
                ?.toMap()
                .orEmpty()

            val previousProfileData = currentProfiles[profileId]
            if (previousProfileData != null && !replaceExisting) {
                error("SMART TABLE CAMERA GUIDE ALREADY EXISTS")
            }

            // An existing entry that cannot be parsed aborts the save instead of being silently
            // overwritten.
            val previousProfile = previousProfileData?.let { storedProfile ->
                profileFromData(storedProfile)
                    ?: error("SAVED CAMERA PROFILE IS INVALID")
            }
            if (previousProfile != null && (
                    previousProfile.leagueId != cleanLeagueId ||
                        previousProfile.venueId != cleanVenueId ||
                        previousProfile.tableId != cleanTableId
                )
            ) {
                error("CAMERA PROFILE PERMANENT TABLE IDENTITY DOES NOT MATCH")
            }

            // Revision counts up from the stored one: a first save gets 1, and replacing a
            // revision 3 entry gets 4.
            val replacementProfile = BilliardHutchSmartTableCameraProfile(
                profileId = profileId,
                leagueId = cleanLeagueId,
                venueId = cleanVenueId,
                tableId = cleanTableId,
                venueName = cleanVenueName,
                tableDisplayName = cleanTableName,
                targetCalibration = calibration,
                setupNote = cleanSetupNote,
                revision = (previousProfile?.revision ?: 0) + 1
            )
            // The replacement is validated inside the transaction, so an invalid calibration fails
            // before anything is written.
            BilliardHutchSmartTableCameraProfileContract.validate(replacementProfile)?.let(::error)

            val nowMillis = System.currentTimeMillis()
            // createdAtMillis is carried over from the previous entry when it is numeric;
            // otherwise the current time is used, as it is for updatedAtMillis.
            val stored = profileValues(
                profile = replacementProfile,
                actorUid = actor.uid,
                createdAtMillis = (previousProfileData?.get("createdAtMillis") as? Number)?.toLong()
                    ?: nowMillis,
                updatedAtMillis = nowMillis
            )
            // Copying every current entry keeps other tables' profiles; only this table's key is
            // replaced before the whole field is updated.
            val nextProfiles = LinkedHashMap<String, Any?>()
            currentProfiles.forEach { (key, value) -> nextProfiles[key] = value }
            nextProfiles[profileId] = stored

            transaction.update(venueReference, PROFILES_FIELD, nextProfiles)
            replacementProfile
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onComplete(task.result, null)
            } else {
                onComplete(null, task.exception.friendlyMessage())
            }
        }
    }

    /**
     * Flattens a profile into Firestore-friendly values, storing corners as a list of x/y doubles
     * in calibration order, plus audit fields for times and the saving user.
     */
    private fun profileValues(
        profile: BilliardHutchSmartTableCameraProfile,
        actorUid: String,
        createdAtMillis: Long,
        updatedAtMillis: Long
    ): Map<String, Any?> {
        val corners = profile.targetCalibration.corners.map { point ->
            mapOf(
                "x" to point.x.toDouble(),
                "y" to point.y.toDouble()
            )
        }
        return mapOf(
            "profileId" to profile.profileId,
            "leagueId" to profile.leagueId,
            "venueId" to profile.venueId,
            "tableId" to profile.tableId,
            "venueName" to profile.venueName,
            "tableDisplayName" to profile.tableDisplayName,
            "targetCorners" to corners,
            "orientation" to profile.orientation,
            "cameraFacing" to profile.cameraFacing,
            "setupNote" to profile.setupNote,
            "revision" to profile.revision,
            "createdAtMillis" to createdAtMillis,
            "updatedAtMillis" to updatedAtMillis,
            "updatedByUid" to actorUid
        )
    }

    /**
     * Returns null unless targetCorners yields exactly four points; malformed corner items are
     * skipped before counting, so five items with one malformed still pass. Missing text fields
     * become empty, orientation defaults to LANDSCAPE, cameraFacing to BACK and revision to 1.
     */
    private fun profileFromData(data: Map<*, *>): BilliardHutchSmartTableCameraProfile? {
        val corners = (data["targetCorners"] as? List<*>)?.mapNotNull { item ->
            val point = item as? Map<*, *> ?: return@mapNotNull null
            val x = (point["x"] as? Number)?.toFloat() ?: return@mapNotNull null
            val y = (point["y"] as? Number)?.toFloat() ?: return@mapNotNull null
            HutchVisionPoint(x, y)
        } ?: return null
        if (corners.size != 4) return null

        return BilliardHutchSmartTableCameraProfile(
            profileId = data["profileId"]?.toString().orEmpty(),
            leagueId = data["leagueId"]?.toString().orEmpty(),
            venueId = data["venueId"]?.toString().orEmpty(),
            tableId = data["tableId"]?.toString().orEmpty(),
            venueName = data["venueName"]?.toString().orEmpty(),
            tableDisplayName = data["tableDisplayName"]?.toString().orEmpty(),
            targetCalibration = HutchVisionTableCalibration(corners),
            orientation = data["orientation"]?.toString() ?: "LANDSCAPE",
            cameraFacing = data["cameraFacing"]?.toString() ?: "BACK",
            setupNote = data["setupNote"]?.toString().orEmpty(),
            revision = (data["revision"] as? Number)?.toInt() ?: 1
        )
    }

    /**
     * Uppercases the exception message and keeps at most its first 180 characters; a null
     * exception or blank message falls back to a fixed text.
     */
    private fun Throwable?.friendlyMessage(): String =
        this?.message?.takeIf { it.isNotBlank() }
            ?.uppercase()
            ?.take(180)
            ?: "SMART TABLE CAMERA PROFILE REQUEST FAILED"

    /**
     * Profiles live under leagues/{league}/venues/{venue} in the field named by PROFILES_FIELD.
     */
    private companion object {
        const val LEAGUES = "leagues"
        const val VENUES = "venues"
        const val PROFILES_FIELD = "smartTableCameraProfiles"
    }
}
