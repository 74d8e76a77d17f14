/*
 * Keeps one Firestore document per signed-in Firebase user, keyed by that user's uid, and lets
 * callers watch, create, partly update and delete it. Each operation first checks the current auth
 * user and reports problems through a callback as an uppercase message string; for writes, a null
 * message means success. submitPending builds the whole document from the account session and a
 * draft after validation, updateSafePreferences changes only visibility and disciplines, and
 * observeMine turns snapshots into CloudJuniorEnrollmentState values through a lenient parser.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class CloudJuniorEnrollmentRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Returns an unsubscribe function that callers should invoke to stop the listener; Loading is
     * emitted once before any snapshot state.
     */
    fun observeMine(onChanged: (CloudJuniorEnrollmentState) -> Unit): () -> Unit {
        val player = auth.currentUser
            ?: run {
                onChanged(CloudJuniorEnrollmentState.Error("SIGN IN REQUIRED"))
                // Nothing to unsubscribe from when no one is signed in.
                return {}
            }
        onChanged(CloudJuniorEnrollmentState.Loading)
        val registration = database.collection(COLLECTION)
            .document(player.uid)
            .addSnapshotListener { snapshot, exception ->
                if (exception != null) {
                    onChanged(CloudJuniorEnrollmentState.Error(exception.friendlyMessage()))
                    return@addSnapshotListener
                }
                // A missing document covers both never submitting and having withdrawn.
                if (snapshot == null || !snapshot.exists()) {
                    onChanged(CloudJuniorEnrollmentState.NotSubmitted)
                    return@addSnapshotListener
                }
                // The parser yields null when any required field is absent or has the wrong type,
                // which is reported as incomplete data rather than NotSubmitted.
                val request = snapshot.toCloudJuniorEnrollmentRequest()
                if (request == null) {
                    onChanged(
                        CloudJuniorEnrollmentState.Error(
                            "JUNIOR ENROLLMENT DATA IS INCOMPLETE"
                        )
                    )
                } else {
                    onChanged(CloudJuniorEnrollmentState.Submitted(request))
                }
            }
        return { registration.remove() }
    }

    fun submitPending(
        session: CloudAccountSession,
        draft: CloudJuniorEnrollmentDraft,
        onComplete: (String?) -> Unit
    ) {
        val player = auth.currentUser
        // Requiring the session uid to match the auth user stops a session from another account
        // writing into the current user's document.
        if (player == null || player.uid != session.uid) {
            onComplete("SIGN IN REQUIRED")
            return
        }
        val playerId = session.playerId
        val displayName = session.displayName
        if (!session.profileComplete ||
            playerId.isNullOrBlank() || displayName.isNullOrBlank()
        ) {
            onComplete("COMPLETE YOUR PLAYER PROFILE FIRST")
            return
        }
        val countryCode = session.countryCode
        if (countryCode.isNullOrBlank()) {
            onComplete("PLAYER COUNTRY IS REQUIRED")
            return
        }
        // Codes the catalog cannot find are dropped, and the sorted set merges duplicates, so two
        // copies of one valid code become a single entry.
        val disciplineCodes = draft.disciplineCodes
            .mapNotNull { CueSportsCatalog.find(it)?.code }
            .toSortedSet()
        val profile = JuniorPrivateProfileInput(
            playerId = playerId,
            displayName = displayName,
            birthDate = draft.birthDate,
            countryCode = countryCode,
            regionCode = session.regionCode.orEmpty(),
            guardianConsentStatus = JuniorConsentStatus.PENDING,
            publicProfileEnabled = draft.publicProfileEnabled,
            disciplineCodes = disciplineCodes
        )
        // All checks finish before any network call, so a rejected draft never touches Firestore.
        val validationError = BilliardHutchJuniorsContract.validatePrivateProfile(profile)
        if (validationError != null) {
            onComplete(validationError)
            return
        }
        // Consent, live-stream and eligibility values are fixed to pending or false here whatever
        // the draft holds, and both timestamps are set by the server.
        val data = hashMapOf<String, Any>(
            "playerUid" to player.uid,
            "playerId" to playerId,
            "birthYear" to draft.birthDate.year,
            "birthMonth" to draft.birthDate.month,
            "birthDay" to draft.birthDate.day,
            "countryCode" to WorldCountryCatalog.normalizedCountryCode(countryCode),
            "regionCode" to session.regionCode.orEmpty().trim().uppercase(Locale.ROOT),
            "publicProfileEnabled" to draft.publicProfileEnabled,
            "disciplineCodes" to disciplineCodes.toList(),
            "guardianConsentStatus" to "PENDING",
            "liveStreamAuthorized" to false,
            "eligibilityVerified" to false,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // set replaces the whole document, so resubmitting resets createdAt and any consent or
        // verification values stored earlier.
        database.collection(COLLECTION).document(player.uid).set(data).addOnCompleteListener {
            onComplete(it.exception?.friendlyMessage())
        }
    }

    fun updateSafePreferences(
        publicProfileEnabled: Boolean,
        disciplineCodes: Set<String>,
        onComplete: (String?) -> Unit
    ) {
        val player = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        // Unlike submitPending, this path rejects an empty discipline set itself instead of
        // relying on the contract validator.
        val codes = disciplineCodes.mapNotNull { CueSportsCatalog.find(it)?.code }.toSortedSet()
        if (codes.isEmpty()) {
            onComplete("AT LEAST ONE CUE-SPORT DISCIPLINE IS REQUIRED")
            return
        }
        // Firestore update fails on a document that does not exist, so this only works after a
        // submission; the error reaches the caller through friendlyMessage.
        database.collection(COLLECTION).document(player.uid)
            .update(
                mapOf(
                    "publicProfileEnabled" to publicProfileEnabled,
                    "disciplineCodes" to codes.toList(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            .addOnCompleteListener { onComplete(it.exception?.friendlyMessage()) }
    }

    fun withdraw(onComplete: (String?) -> Unit) {
        val player = auth.currentUser ?: run {
            onComplete("SIGN IN REQUIRED")
            return
        }
        // Firestore delete also completes without error when no document exists, so withdrawing
        // twice reports success.
        database.collection(COLLECTION).document(player.uid).delete()
            .addOnCompleteListener { onComplete(it.exception?.friendlyMessage()) }
    }

    /**
     * Player uid, player id, the three birth-date parts and country code are required; every other
     * field falls back to a default.
     */
    private fun DocumentSnapshot.toCloudJuniorEnrollmentRequest(): CloudJuniorEnrollmentRequest? {
        val playerUid = getString("playerUid") ?: return null
        val playerId = getString("playerId") ?: return null
        val birthYear = getLong("birthYear")?.toInt() ?: return null
        val birthMonth = getLong("birthMonth")?.toInt() ?: return null
        val birthDay = getLong("birthDay")?.toInt() ?: return null
        val countryCode = getString("countryCode") ?: return null
        // A missing or unrecognised consent string becomes PENDING instead of making the whole
        // parse fail.
        val consent = runCatching {
            JuniorConsentStatus.valueOf(getString("guardianConsentStatus") ?: "PENDING")
        }.getOrDefault(JuniorConsentStatus.PENDING)
        // Non-string list entries and unknown codes are dropped silently, so the result may be
        // empty even when the stored list is not.
        val disciplines = ((get("disciplineCodes") as? List<*>).orEmpty())
            .mapNotNull { it as? String }
            .mapNotNull { CueSportsCatalog.find(it)?.code }
            .toSortedSet()
        return CloudJuniorEnrollmentRequest(
            playerUid = playerUid,
            playerId = playerId,
            birthDate = JuniorDate(birthYear, birthMonth, birthDay),
            countryCode = countryCode,
            regionCode = getString("regionCode").orEmpty(),
            publicProfileEnabled = getBoolean("publicProfileEnabled") ?: false,
            disciplineCodes = disciplines,
            guardianConsentStatus = consent,
            liveStreamAuthorized = getBoolean("liveStreamAuthorized") ?: false,
            eligibilityVerified = getBoolean("eligibilityVerified") ?: false
        )
    }

    /**
     * The message is cut to 180 characters before it is uppercased; a throwable without a message
     * gets the generic text.
     */
    private fun Throwable.friendlyMessage(): String {
        return localizedMessage?.take(180)?.uppercase(Locale.ROOT)
            ?: "JUNIOR ENROLLMENT REQUEST FAILED"
    }

    private companion object {
        /**
         * Every method addresses this collection, using the auth uid as the document id.
         */
        const val COLLECTION = "juniorEnrollmentRequests"
    }
}
