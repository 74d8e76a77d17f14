/*
 * Wraps Firebase Authentication and Cloud Firestore for accounts, player profiles, teams and a
 * shared directory, with null meaning success in the completion callbacks. Account state flows
 * from an auth-state listener into a per-user snapshot listener on the players document.
 * Email-verification results found by refreshEmailVerification are pushed back into live account
 * observers through the shared verificationObservers list. Write methods first run local checks
 * from BilliardHutchCloudContract or TeamRosterLockContract and return early with their message,
 * and only then touch Firestore. Each observe method reports a loading state first and returns a
 * function that removes every listener it registered.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.util.Locale

class BilliardHutchCloudRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Shared by every active observeAccount call; refreshEmailVerification calls each entry with
     * the reloaded verified flag so open sessions update without a new auth event.
     */
    private val verificationObservers = mutableListOf<(Boolean) -> Unit>()

    fun observeAccount(onChanged: (CloudAccountState) -> Unit): () -> Unit {
        // Both vars are local to this subscription and captured by the listeners below, so
        // separate observeAccount calls keep separate sessions.
        var playerListener: ListenerRegistration? = null
        var currentSession: CloudAccountSession? = null

        // Records the last session sent, so the verification observer and later snapshots can
        // compare against what the caller already holds.
        fun emit(session: CloudAccountSession) {
            currentSession = session
            onChanged(CloudAccountState.SignedIn(session))
        }

        val authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            playerListener?.remove()
            playerListener = null
            val firebaseUser = firebaseAuth.currentUser
            if (firebaseUser == null) {
                currentSession = null
                onChanged(CloudAccountState.SignedOut)
                return@AuthStateListener
            }

            // Sent before the profile read, so the caller sees the uid and email at once, with
            // profileComplete false until the players document arrives.
            val baseSession = CloudAccountSession(
                uid = firebaseUser.uid,
                email = firebaseUser.email.orEmpty(),
                playerId = null,
                displayName = null,
                city = null,
                regionCode = null,
                countryCode = null,
                profileComplete = false,
                emailVerified = firebaseUser.isEmailVerified
            )
            emit(baseSession)

            // The players document is keyed by the auth uid, so this listener tracks only the
            // signed-in user's own profile.
            playerListener = database.collection(PLAYERS)
                .document(firebaseUser.uid)
                .addSnapshotListener { snapshot, error ->
                    val verifiedNow = if (
                        currentSession?.uid == firebaseUser.uid
                    ) {
                        // A verified flag set later by the verification observer wins over the
                        // flag captured at sign-in, so a profile update does not undo a refresh;
                        // for example, after a refresh emits true, the next snapshot still emits
                        // true.
                        currentSession?.emailVerified ?: baseSession.emailVerified
                    } else {
                        baseSession.emailVerified
                    }
                    val verifiedSession = baseSession.copy(
                        emailVerified = verifiedNow
                    )
                    // On a read error the profile fields stay null and profileComplete stays
                    // false, but profileLoaded is true so the caller stops waiting and can show
                    // profileError.
                    if (error != null) {
                        emit(
                            verifiedSession.copy(
                                profileLoaded = true,
                                profileError = error.friendlyMessage()
                            )
                        )
                        return@addSnapshotListener
                    }

                    val playerId = snapshot?.getString("playerId")
                    val displayName = snapshot?.getString("displayName")
                    // profileComplete needs both playerId and displayName to be non-blank; for
                    // example, playerId "P1" with displayName " " gives false.
                    emit(
                        verifiedSession.copy(
                            playerId = playerId,
                            displayName = displayName,
                            city = snapshot?.getString("city"),
                            regionCode = snapshot?.getString("regionCode"),
                            countryCode = snapshot?.getString("countryCode"),
                            profileComplete = !playerId.isNullOrBlank() &&
                                !displayName.isNullOrBlank(),
                            profileLoaded = true,
                            profileError = null
                        )
                    )
                }
        }

        // Emits only when the session belongs to the current user and the flag actually changes; a
        // refresh that returns true twice emits once.
        val verificationObserver: (Boolean) -> Unit = { verified ->
            val firebaseUser = auth.currentUser
            val activeSession = currentSession
                ?.takeIf { it.uid == firebaseUser?.uid }
                ?.takeIf { it.emailVerified != verified }
            if (activeSession != null) {
                emit(activeSession.copy(emailVerified = verified))
            }
        }

        verificationObservers.add(verificationObserver)
        // Loading is reported before the auth listener is registered, so it always comes before
        // the first signed-in or signed-out state.
        onChanged(CloudAccountState.Loading)
        auth.addAuthStateListener(authListener)
        // Calling the returned function removes this subscription's verification observer, its
        // current profile listener and its auth listener; without it, updates keep arriving.
        return {
            verificationObservers.remove(verificationObserver)
            playerListener?.remove()
            auth.removeAuthStateListener(authListener)
        }
    }

    fun createAccount(
        email: String,
        password: String,
        onComplete: (String?) -> Unit
    ) {
        // Only the first failing check is reported: an email error hides any password error.
        val validationError = BilliardHutchCloudContract.validateEmail(email)
            ?: BilliardHutchCloudContract.validatePassword(password)
        if (validationError != null) {
            onComplete(validationError)
            return
        }

        // The email is trimmed before it is sent but the password is passed exactly as typed.
        auth.createUserWithEmailAndPassword(email.trim(), password)
            .addOnCompleteListener { task ->
                val error = task.exception
                if (error != null) {
                    onComplete(error.friendlyMessage())
                    return@addOnCompleteListener
                }
                // Falls back to the auth's current user when the task result carries no user; if
                // neither exists, the call reports success without sending a verification email.
                val createdUser = task.result?.user ?: auth.currentUser
                if (createdUser == null) {
                    onComplete(null)
                    return@addOnCompleteListener
                }
                // The caller gets null after the verification send finishes, whether or not that
                // send succeeded.
                createdUser.sendEmailVerification()
                    .addOnCompleteListener {
                        onComplete(null)
                    }
            }
    }

    fun signIn(
        email: String,
        password: String,
        onComplete: (String?) -> Unit
    ) {
        // Sign-in only requires a non-blank password, not the full rule from validatePassword used
        // at account creation.
        val validationError = BilliardHutchCloudContract.validateEmail(email)
            ?: if (password.isBlank()) "PASSWORD IS REQUIRED" else null
        if (validationError != null) {
            onComplete(validationError)
            return
        }

        auth.signInWithEmailAndPassword(email.trim(), password)
            .addOnCompleteListener { task ->
                onComplete(task.exception?.friendlyMessage())
            }
    }

    fun sendPasswordReset(
        email: String,
        onComplete: (String?) -> Unit
    ) {
        // Only the email format is checked locally; whether an account exists is left to Firebase.
        val validationError = BilliardHutchCloudContract.validateEmail(email)
        if (validationError != null) {
            onComplete(validationError)
            return
        }

        auth.sendPasswordResetEmail(email.trim())
            .addOnCompleteListener { task ->
                onComplete(task.exception?.friendlyMessage())
            }
    }

    fun signOut() {
        // The auth listener in observeAccount reacts to this, so active observers receive
        // SignedOut.
        auth.signOut()
    }

    /**
     * Resends the verification email for the current user and reports any failure through
     * friendlyMessage.
     */
    fun sendEmailVerification(onComplete: (String?) -> Unit) {
        val firebaseUser = auth.currentUser
        if (firebaseUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }

        firebaseUser.sendEmailVerification()
            .addOnCompleteListener { task ->
                onComplete(task.exception?.friendlyMessage())
            }
    }

    fun refreshEmailVerification(onComplete: (Boolean, String?) -> Unit) {
        val firebaseUser = auth.currentUser
        if (firebaseUser == null) {
            onComplete(false, "SIGN IN REQUIRED")
            return
        }

        // reload refreshes the cached user from the server, and auth.currentUser is read again
        // afterwards so the fresh isEmailVerified value is used.
        firebaseUser.reload().addOnCompleteListener { task ->
            val error = task.exception
            if (error != null) {
                onComplete(false, error.friendlyMessage())
                return@addOnCompleteListener
            }
            val verified = auth.currentUser?.isEmailVerified == true
            // toList iterates over a copy, so an observer that unsubscribes during this loop does
            // not break the iteration; observers hear the result before onComplete runs.
            verificationObservers.toList().forEach { it(verified) }
            onComplete(verified, null)
        }
    }

    fun saveMyPlayerProfile(
        input: CloudPlayerProfileInput,
        onComplete: (String?) -> Unit
    ) {
        // Input is checked before the sign-in check, so invalid input is reported even when signed
        // out.
        val validationError = BilliardHutchCloudContract.validateProfile(input)
        if (validationError != null) {
            onComplete(validationError)
            return
        }
        val firebaseUser = auth.currentUser
        if (firebaseUser == null) {
            onComplete("SIGN IN REQUIRED")
            return
        }

        val country = BilliardHutchCloudContract
            .normalizedCountry(input.countryCode)
        val displayName = input.displayName.trim()
        val playerDocument = database.collection(PLAYERS)
            .document(firebaseUser.uid)
        // The current document is read first so any stored playerId can be passed to
        // permanentPlayerId with the uid and normalized country.
        playerDocument.get().addOnCompleteListener { readTask ->
            val readError = readTask.exception
            if (readError != null) {
                onComplete(readError.friendlyMessage())
                return@addOnCompleteListener
            }
            val permanentId = BilliardHutchCloudContract.permanentPlayerId(
                existingPlayerId = readTask.result?.getString("playerId"),
                uid = firebaseUser.uid,
                countryCode = country
            )
            // regionCode is trimmed and uppercased with Locale.ROOT, and displayNameSearch is the
            // form the directory query orders players by.
            val profile = hashMapOf<String, Any?>(
                "uid" to firebaseUser.uid,
                "playerId" to permanentId,
                "displayName" to displayName,
                "displayNameSearch" to BilliardHutchCloudContract
                    .normalizeSearch(displayName),
                "city" to input.city.trim(),
                "regionCode" to input.regionCode.trim().uppercase(Locale.ROOT),
                "countryCode" to country,
                // Removes any email previously stored in the player document.
                "email" to FieldValue.delete(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // A merge set writes only the listed fields and keeps any others already stored, such
            // as rating or roles.
            playerDocument.set(profile, SetOptions.merge())
                .addOnCompleteListener { writeTask ->
                    onComplete(writeTask.exception?.friendlyMessage())
                }
        }
    }

    /**
     * Reports the new team ID and null on success, or null and an error message.
     */
    fun createTeam(
        session: CloudAccountSession,
        input: CloudTeamInput,
        onComplete: (String?, String?) -> Unit
    ) {
        val validationError = BilliardHutchCloudContract.validateTeam(input)
        if (validationError != null) {
            onComplete(null, validationError)
            return
        }

        val captainPlayerId = session.playerId
        // The captain is the session's player, so a team cannot be made before the profile
        // snapshot has supplied a playerId.
        if (session.profileComplete.not() || captainPlayerId.isNullOrBlank()) {
            onComplete(null, "COMPLETE YOUR PLAYER PROFILE FIRST")
            return
        }

        val country = BilliardHutchCloudContract
            .normalizedCountry(input.countryCode)
        val cleanName = input.name.trim()
        // The ID depends only on uid, country and trimmed name. Creating the same team again
        // targets the same document, and an existing roster and lock state are kept.
        val teamId = BilliardHutchCloudContract.stableTeamId(
            ownerUid = session.uid,
            countryCode = country,
            teamName = cleanName
        )
        // organizationId is written as an empty string on every call, including when the team
        // document already exists.
        val team = hashMapOf<String, Any?>(
            "teamId" to teamId,
            "name" to cleanName,
            "nameSearch" to BilliardHutchCloudContract.normalizeSearch(cleanName),
            "organizationId" to "",
            "divisionName" to input.divisionName.trim(),
            "homeVenue" to input.homeVenue.trim(),
            "city" to input.city.trim(),
            "countryCode" to country,
            "ownerUid" to session.uid,
            "captainPlayerId" to captainPlayerId,
            "rosterPlayerIds" to listOf(captainPlayerId),
            "rosterLocked" to false,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        val teamDocument = database.collection(TEAMS).document(teamId)
        // The read and the write share one transaction, so the exists check and the choice of
        // fields are made against the same document state.
        database.runTransaction { transaction ->
            val existing = transaction.get(teamDocument)
            // Subtracting keys from the map yields a copy without them, and the merge set then
            // leaves those stored fields as they were; a new document instead starts with the
            // captain as the only roster entry and unlocked.
            val data = if (existing.exists()) {
                team - "rosterPlayerIds" - "rosterLocked"
            } else {
                team
            }
            transaction.set(teamDocument, data, SetOptions.merge())
            teamId
        }
            .addOnCompleteListener { task ->
                onComplete(
                    if (task.isSuccessful) teamId else null,
                    task.exception?.friendlyMessage()
                )
            }
    }

    /**
     * Watches the team owned by ownerUid; the returned function removes the listener.
     */
    fun observeMyTeam(
        ownerUid: String,
        onChanged: (CloudMyTeamState) -> Unit
    ): () -> Unit {
        onChanged(CloudMyTeamState(loading = true))
        // The query is capped at one document, so the state holds at most one team for this owner.
        val listener = database.collection(TEAMS)
            .whereEqualTo("ownerUid", ownerUid)
            .limit(1)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    onChanged(
                        CloudMyTeamState(loading = false, errorMessage = error.friendlyMessage())
                    )
                    return@addSnapshotListener
                }
                // The team is null when the owner has no team or when the first document lacks a
                // name, since teamFrom returns null then.
                val team = snapshot?.documents
                    .orEmpty()
                    .firstOrNull()
                    ?.let(::teamFrom)
                onChanged(CloudMyTeamState(team = team, loading = false))
            }
        return { listener.remove() }
    }

    /**
     * Adds a player by ID to the team roster; the roster checks run against the team object passed
     * in, not a fresh read.
     */
    fun addPlayerToRoster(
        team: GlobalLeagueTeam,
        playerId: String,
        onComplete: (String?) -> Unit
    ) {
        // IDs are compared in trimmed, uppercase form; for example " ab12 " becomes "AB12".
        val cleanPlayerId = playerId.trim().uppercase(Locale.ROOT)
        TeamRosterLockContract.canAddPlayer(
            roster = team.rosterPlayerIds,
            rosterLocked = team.rosterLocked,
            playerId = cleanPlayerId
        )?.let { error ->
            onComplete(error)
            return
        }
        // arrayUnion adds the ID only if it is not already in the stored array, so a repeated add
        // leaves one entry.
        database.collection(TEAMS).document(team.teamId)
            .update(
                mapOf(
                    "rosterPlayerIds" to FieldValue.arrayUnion(cleanPlayerId),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            .addOnCompleteListener { task ->
                onComplete(task.exception?.friendlyMessage())
            }
    }

    /**
     * Removes a player from the roster after the same kind of local check, with the captain's ID
     * also passed to the check.
     */
    fun removePlayerFromRoster(
        team: GlobalLeagueTeam,
        playerId: String,
        onComplete: (String?) -> Unit
    ) {
        val cleanPlayerId = playerId.trim().uppercase(Locale.ROOT)
        TeamRosterLockContract.canRemovePlayer(
            roster = team.rosterPlayerIds,
            rosterLocked = team.rosterLocked,
            playerId = cleanPlayerId,
            captainPlayerId = team.captainPlayerId
        )?.let { error ->
            onComplete(error)
            return
        }
        // arrayRemove deletes every stored entry equal to the ID.
        database.collection(TEAMS).document(team.teamId)
            .update(
                mapOf(
                    "rosterPlayerIds" to FieldValue.arrayRemove(cleanPlayerId),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            .addOnCompleteListener { task ->
                onComplete(task.exception?.friendlyMessage())
            }
    }

    /**
     * Sets rosterLocked once canLockRoster accepts the current roster and lock state.
     */
    fun lockRoster(
        team: GlobalLeagueTeam,
        onComplete: (String?) -> Unit
    ) {
        TeamRosterLockContract.canLockRoster(
            roster = team.rosterPlayerIds,
            rosterLocked = team.rosterLocked
        )?.let { error ->
            onComplete(error)
            return
        }
        database.collection(TEAMS).document(team.teamId)
            .update(
                mapOf(
                    "rosterLocked" to true,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            .addOnCompleteListener { task ->
                onComplete(task.exception?.friendlyMessage())
            }
    }

    /**
     * Streams organizations, players and teams into one combined state; the returned function
     * removes all three listeners.
     */
    fun observeDirectory(
        onChanged: (CloudDirectoryState) -> Unit
    ): () -> Unit {
        // These vars hold the latest result of each listener, so every emit sends all three lists,
        // not only the one that changed.
        var organizations = emptyList<GlobalLeagueOrganization>()
        var players = emptyList<GlobalLeaguePlayer>()
        var teams = emptyList<GlobalLeagueTeam>()
        var finishedOrganizations = false
        var finishedPlayers = false
        var finishedTeams = false
        // One error slot shared by all three listeners; a later error replaces an earlier one, and
        // a later successful snapshot does not clear it.
        var lastError: String? = null

        // loading stays true until each of the three listeners has reported once. The unnamed
        // third argument is true only when all three have reported and no error is recorded.
        fun emit() {
            val completeRead = finishedOrganizations &&
                finishedPlayers &&
                finishedTeams
            onChanged(
                CloudDirectoryState(
                    snapshot = GlobalDirectorySnapshot(
                        organizations = organizations,
                        players = players,
                        teams = teams
                    ),
                    loading = completeRead.not(),
                    completeRead && lastError == null,
                    errorMessage = lastError
                )
            )
        }

        // The first emit has empty lists and loading true, before any listener has reported.
        emit()
        val organizationsListener = limitedQuery(
            ORGANIZATIONS,
            "nameSearch"
        ).addSnapshotListener { snapshot, error ->
            finishedOrganizations = true
            if (error != null) {
                lastError = error.friendlyMessage()
            } else {
                // On an error the previous list is kept, so the state keeps the last good data
                // next to the error message.
                organizations = snapshot?.documents
                    .orEmpty()
                    .mapNotNull(::organizationFrom)
            }
            emit()
        }
        val playersListener = limitedQuery(
            PLAYERS,
            "displayNameSearch"
        ).addSnapshotListener { snapshot, error ->
            finishedPlayers = true
            if (error != null) {
                lastError = error.friendlyMessage()
            } else {
                // Player documents without playerId or displayName are dropped by mapNotNull.
                players = snapshot?.documents.orEmpty().mapNotNull(::playerFrom)
            }
            emit()
        }
        val teamsListener = limitedQuery(TEAMS, "nameSearch")
            .addSnapshotListener { snapshot, error ->
                finishedTeams = true
                if (error != null) {
                    lastError = error.friendlyMessage()
                } else {
                    // Team documents without a name are dropped here as well.
                    teams = snapshot?.documents.orEmpty().mapNotNull(::teamFrom)
                }
                emit()
            }
        return {
            organizationsListener.remove()
            playersListener.remove()
            teamsListener.remove()
        }
    }

    /**
     * Orders by the search field and caps the result at DIRECTORY_PAGE_SIZE; Firestore's orderBy
     * leaves out documents that lack the ordering field.
     */
    private fun limitedQuery(
        collectionName: String,
        orderField: String
    ): Query {
        return database.collection(collectionName)
            .orderBy(orderField)
            .limit(BilliardHutchCloudContract.DIRECTORY_PAGE_SIZE)
    }

    /**
     * Returns null when the name is missing; the stored organizationId wins, otherwise the
     * document ID is used.
     */
    private fun organizationFrom(
        document: DocumentSnapshot
    ): GlobalLeagueOrganization? {
        val name = document.getString("name") ?: return null
        return GlobalLeagueOrganization(
            organizationId = document.getString("organizationId") ?: document.id,
            name = name,
            regionName = document.getString("regionName").orEmpty(),
            countryCode = document.getString("countryCode").orEmpty(),
            timeZoneId = document.getString("timeZoneId").orEmpty()
        )
    }

    private fun playerFrom(document: DocumentSnapshot): GlobalLeaguePlayer? {
        val playerId = document.getString("playerId") ?: return null
        val displayName = document.getString("displayName") ?: return null
        // Role strings must match a GlobalPlayerRole name exactly; unknown entries are dropped,
        // and an empty result becomes only PLAYER, so ["xyz"] gives {PLAYER}.
        val roles = (document.get("roles") as? List<*>)
            .orEmpty()
            .mapNotNull { raw ->
                runCatching { GlobalPlayerRole.valueOf(raw.toString()) }.getOrNull()
            }
            .toSet()
            .ifEmpty { setOf(GlobalPlayerRole.PLAYER) }
        // Missing numbers and flags default to 0 and false, and unreadable enum fields fall back
        // to UNVERIFIED and REVIEW_REQUIRED.
        return GlobalLeaguePlayer(
            playerId = playerId,
            displayName = displayName,
            city = document.getString("city").orEmpty(),
            regionCode = document.getString("regionCode").orEmpty(),
            countryCode = document.getString("countryCode").orEmpty(),
            rating = document.getLong("rating")?.toInt() ?: 0,
            identityVerification = enumValue(
                raw = document.getString("identityVerification"),
                fallback = IdentityVerification.UNVERIFIED
            ),
            eligibility = enumValue(
                raw = document.getString("eligibility"),
                fallback = PlayerEligibility.REVIEW_REQUIRED
            ),
            ratingVerified = document.getBoolean("ratingVerified") ?: false,
            matchHistoryVerified = document.getBoolean("matchHistoryVerified") ?: false,
            roles = roles
        )
    }

    /**
     * Returns null when the name is missing; non-string roster entries are dropped, and a missing
     * lock flag reads as unlocked.
     */
    private fun teamFrom(document: DocumentSnapshot): GlobalLeagueTeam? {
        val name = document.getString("name") ?: return null
        return GlobalLeagueTeam(
            teamId = document.getString("teamId") ?: document.id,
            name = name,
            organizationId = document.getString("organizationId").orEmpty(),
            divisionName = document.getString("divisionName").orEmpty(),
            homeVenue = document.getString("homeVenue").orEmpty(),
            city = document.getString("city").orEmpty(),
            countryCode = document.getString("countryCode").orEmpty(),
            captainPlayerId = document.getString("captainPlayerId").orEmpty(),
            rosterPlayerIds = (document.get("rosterPlayerIds") as? List<*>)
                .orEmpty()
                .filterIsInstance<String>(),
            rosterLocked = document.getBoolean("rosterLocked") ?: false
        )
    }

    /**
     * Parses an enum by its exact constant name; a null, unknown or differently cased value gives
     * the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValue(
        raw: String?,
        fallback: T
    ): T = raw?.let {
        runCatching { enumValueOf<T>(it) }.getOrNull()
    } ?: fallback

    /**
     * Maps an exception message to a short user-facing string by checking keywords in the
     * lowercased message, in order, so the first match wins.
     */
    private fun Throwable.friendlyMessage(): String {
        val message = localizedMessage.orEmpty()
        val lower = message.lowercase(Locale.ROOT)
        // For example, "Too many attempts, password blocked" matches "too many" before "password"
        // and gives the wait message.
        return when {
            "network" in lower ->
                "CHECK YOUR INTERNET CONNECTION"
            "already in use" in lower ->
                "THIS EMAIL ALREADY HAS A BILLIARDHUTCH ACCOUNT • SIGN IN INSTEAD"
            "unusual activity" in lower || "too many" in lower ->
                "TOO MANY TRIES • PLEASE WAIT A FEW MINUTES AND TRY AGAIN"
            "password" in lower -> "EMAIL OR PASSWORD WAS NOT ACCEPTED"
            "permission" in lower -> "CLOUD PERMISSION SETUP REQUIRED"
            // Any other non-blank message is cut to its first 140 characters and uppercased.
            message.isBlank() -> "CLOUD SERVICE TEMPORARILY UNAVAILABLE"
            else -> message
                .take(140)
                .uppercase(Locale.ROOT)
        }
    }

    /**
     * Firestore collection names shared by the reads, writes and directory queries.
     */
    private companion object {
        const val PLAYERS = "players"
        const val TEAMS = "teams"
        const val ORGANIZATIONS = "organizations"
    }
}
