/*
 * Reads and writes a creator network in Firestore: channel profiles, follow links, scheduled
 * broadcasts and booking or sponsor inquiries. Every public method first requires a signed-in
 * user, runs validation and normalization helpers, then reports back through a callback instead of
 * a return value. The callback receives either a state object or a nullable error message, where
 * null means success. Document ids tie the data together: a channel is stored under its creator's
 * uid, broadcasts live in a subcollection of that channel, and a follow has one derived id per
 * creator and follower pair. The private mappers turn snapshots into records, and friendly turns
 * failures into uppercase display messages.
 */
package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions

/**
 * Firestore adapter for the creator network.
 */
class CreatorNetworkRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Fetches active channels whose country and region match the normalized query values, then
     * hands the mapped records to visibleChannels for any client-side filtering. The limit caps
     * the documents read before that filtering, so fewer than query.limit channels can come back.
     */
    fun search(query: CreatorNetworkQuery, onComplete: (CreatorDirectoryState) -> Unit) {
        if (auth.currentUser == null) { onComplete(CreatorDirectoryState(errorMessage = "SIGN IN REQUIRED")); return }
        // Validation comes after the sign-in check; a non-null result from validateQuery is passed
        // straight out as the error, and no read is made.
        CreatorNetworkContract.validateQuery(query)?.let { onComplete(CreatorDirectoryState(errorMessage = it)); return }
        val country = WorldCountryCatalog.normalizedCountryCode(query.countryCode)
        val region = CloudLeagueContract.normalizeRegion(query.regionCode)
        database.collection(CHANNELS).whereEqualTo("active", true).whereEqualTo("countryCode", country).whereEqualTo("regionCode", region).limit(query.limit.toLong()).get().addOnCompleteListener { task ->
            if (!task.isSuccessful) onComplete(CreatorDirectoryState(errorMessage = friendly(task.exception, "CREATOR DIRECTORY COULD NOT LOAD")))
            else onComplete(CreatorDirectoryState(CreatorNetworkContract.visibleChannels(task.result.documents.mapNotNull(::channelFrom), query)))
        }
    }

    /**
     * Listens to the caller's own channel document, whose id is their uid. The returned
     * registration must be removed by the caller to stop updates. When signed out, the callback
     * fires once and null is returned. A missing document gives a null channel with loading false,
     * not an error.
     */
    fun observeMyChannel(onChange: (CreatorChannelState) -> Unit): ListenerRegistration? {
        val uid = auth.currentUser?.uid ?: run { onChange(CreatorChannelState(loading = false, errorMessage = "SIGN IN REQUIRED")); return null }
        return database.collection(CHANNELS).document(uid).addSnapshotListener { snapshot, error ->
            if (error != null) onChange(CreatorChannelState(loading = false, errorMessage = friendly(error, "CREATOR CHANNEL COULD NOT LOAD")))
            else onChange(CreatorChannelState(snapshot?.takeIf(DocumentSnapshot::exists)?.let(::channelFrom), loading = false))
        }
    }

    /**
     * Creates or updates the caller's channel. The existence read and the write are separate
     * calls, not one transaction.
     */
    fun saveMyChannel(playerId: String, input: CreatorChannelInput, onComplete: (String?) -> Unit) {
        val user = auth.currentUser ?: run { onComplete("SIGN IN REQUIRED"); return }
        CreatorNetworkContract.validateCreatorPlayerId(playerId)?.let { onComplete(it); return }
        CreatorNetworkContract.validateChannel(input)?.let { onComplete(it); return }
        val ref = database.collection(CHANNELS).document(user.uid)
        ref.get().addOnCompleteListener { read ->
            if (!read.isSuccessful) { onComplete(friendly(read.exception, "CREATOR CHANNEL COULD NOT LOAD")); return@addOnCompleteListener }
            val now = System.currentTimeMillis()
            // Stored text is trimmed and playerId is also uppercased, so " ab12 " is saved as
            // "AB12". channelNameSearch is derived from the raw channelName by the contract
            // helper.
            val common = hashMapOf<String, Any?>(
                "creatorUid" to user.uid,
                "creatorPlayerId" to playerId.trim().uppercase(),
                "channelName" to input.channelName.trim(),
                "channelNameSearch" to CreatorNetworkContract.normalizedChannelNameSearch(input.channelName),
                "displayName" to input.displayName.trim(),
                "city" to input.city.trim(),
                "regionCode" to CloudLeagueContract.normalizeRegion(input.regionCode),
                "countryCode" to WorldCountryCatalog.normalizedCountryCode(input.countryCode),
                "bio" to input.bio.trim(),
                "topVenues" to input.topVenues.map { it.trim() },
                "bookingOpen" to input.bookingOpen,
                "sponsorOpen" to input.sponsorOpen,
                "active" to input.active,
                "updatedAtMillis" to now
            )
            // Existing channels keep their counters; new channels start them at zero.
            val task = if (read.result.exists()) ref.set(common, SetOptions.merge())
            else {
                // A new channel gets its counters at zero and createdAtMillis equal to
                // updatedAtMillis. The write replaces the whole document, so only the fields in
                // common remain.
                common["matchesStreamed"] = 0L
                common["watchMinutes"] = 0L
                common["followerCount"] = 0L
                common["createdAtMillis"] = now
                ref.set(common)
            }
            // A null exception means the write succeeded, so the callback receives null.
            task.addOnCompleteListener { onComplete(it.exception?.let { error -> friendly(error, "CREATOR CHANNEL COULD NOT SAVE") }) }
        }
    }

    /**
     * Reports whether the follow document for this pair exists. Each failure path reports false
     * together with a message, so callers should check the message before trusting the boolean.
     */
    fun isFollowing(creatorUid: String, onComplete: (Boolean, String?) -> Unit) {
        val follower = auth.currentUser?.uid ?: run { onComplete(false, "SIGN IN REQUIRED"); return }
        val creator = CreatorNetworkContract.normalizedCreatorUid(creatorUid) ?: run { onComplete(false, "CREATOR IS REQUIRED"); return }
        if (CreatorNetworkContract.isSameCreator(creator, follower)) { onComplete(false, "CHOOSE ANOTHER CREATOR TO FOLLOW"); return }
        // The follow id is derived from both uids, so each pair maps to a single document and
        // isFollowing, follow and unfollow all address the same one.
        val id = CreatorNetworkContract.safeFollowId(creator, follower)
        database.collection(FOLLOWS).document(id).get().addOnCompleteListener { task ->
            if (!task.isSuccessful) onComplete(false, friendly(task.exception, "FOLLOW STATE COULD NOT LOAD"))
            else onComplete(task.result.exists(), null)
        }
    }

    fun follow(creatorUid: String, onComplete: (String?) -> Unit) {
        val follower = auth.currentUser?.uid ?: run { onComplete("SIGN IN REQUIRED"); return }
        val creator = CreatorNetworkContract.normalizedCreatorUid(creatorUid)
        if (creator == null || CreatorNetworkContract.isSameCreator(creator, follower)) { onComplete("CHOOSE ANOTHER CREATOR TO FOLLOW"); return }
        val id = CreatorNetworkContract.safeFollowId(creator, follower)
        // set without merge replaces any existing follow document, so following twice leaves one
        // document and refreshes createdAtMillis.
        database.collection(FOLLOWS).document(id).set(mapOf("followId" to id, "creatorUid" to creator, "followerUid" to follower, "createdAtMillis" to System.currentTimeMillis()))
            .addOnCompleteListener { onComplete(it.exception?.let { e -> friendly(e, "CREATOR COULD NOT BE FOLLOWED") }) }
    }

    fun unfollow(creatorUid: String, onComplete: (String?) -> Unit) {
        val follower = auth.currentUser?.uid ?: run { onComplete("SIGN IN REQUIRED"); return }
        val creator = CreatorNetworkContract.normalizedCreatorUid(creatorUid)
        if (creator == null || CreatorNetworkContract.isSameCreator(creator, follower)) { onComplete("CHOOSE ANOTHER CREATOR TO FOLLOW"); return }
        val id = CreatorNetworkContract.safeFollowId(creator, follower)
        // In Firestore, deleting a document that does not exist still succeeds, so unfollowing
        // twice reports no error.
        database.collection(FOLLOWS).document(id).delete().addOnCompleteListener { onComplete(it.exception?.let { e -> friendly(e, "FOLLOW COULD NOT BE REMOVED") }) }
    }

    fun loadUpcomingBroadcasts(creatorUid: String, onComplete: (CreatorBroadcastState) -> Unit) {
        if (auth.currentUser == null) { onComplete(CreatorBroadcastState(errorMessage = "SIGN IN REQUIRED")); return }
        val creator = CreatorNetworkContract.normalizedCreatorUid(creatorUid) ?: run { onComplete(CreatorBroadcastState(errorMessage = "CREATOR IS REQUIRED")); return }
        // Selects broadcasts starting strictly after now, in ascending start order, up to
        // MAX_BROADCASTS. Firestore requires the first orderBy to use the field that carries the
        // inequality filter, so both must stay on startsAtMillis.
        database.collection(CHANNELS).document(creator).collection(BROADCASTS).whereGreaterThan("startsAtMillis", System.currentTimeMillis()).orderBy("startsAtMillis").limit(CreatorNetworkContract.MAX_BROADCASTS.toLong()).get().addOnCompleteListener { task ->
            if (!task.isSuccessful) onComplete(CreatorBroadcastState(errorMessage = friendly(task.exception, "UPCOMING BROADCASTS COULD NOT LOAD")))
            else onComplete(CreatorBroadcastState(task.result.documents.mapNotNull(::broadcastFrom)))
        }
    }

    /**
     * Writes a new broadcast under the caller's own channel. The creator always comes from the
     * signed-in uid, never from the input.
     */
    fun scheduleBroadcast(input: CreatorBroadcastInput, onComplete: (String?) -> Unit) {
        val creator = auth.currentUser?.uid ?: run { onComplete("SIGN IN REQUIRED"); return }
        // Validation receives the current time, and a non-null result is passed out as the error.
        CreatorNetworkContract.validateBroadcast(input, System.currentTimeMillis())?.let { onComplete(it); return }
        // document() generates a random id before anything is written, which lets the stored
        // broadcastId equal the document id.
        val ref = database.collection(CHANNELS).document(creator).collection(BROADCASTS).document()
        val now = System.currentTimeMillis()
        ref.set(mapOf("broadcastId" to ref.id, "creatorUid" to creator, "title" to input.title.trim(), "venueName" to input.venueName.trim(), "city" to input.city.trim(), "regionCode" to CloudLeagueContract.normalizeRegion(input.regionCode), "startsAtMillis" to input.startsAtMillis, "timeZoneId" to input.timeZoneId.trim(), "source" to input.source.name, "createdAtMillis" to now, "updatedAtMillis" to now))
            .addOnCompleteListener { onComplete(it.exception?.let { e -> friendly(e, "BROADCAST COULD NOT BE SCHEDULED") }) }
    }

    fun deleteBroadcast(broadcastId: String, onComplete: (String?) -> Unit) {
        val creator = auth.currentUser?.uid ?: run { onComplete("SIGN IN REQUIRED"); return }
        val id = CreatorNetworkContract.normalizedBroadcastId(broadcastId) ?: run { onComplete("BROADCAST IS REQUIRED"); return }
        // The path is built from the caller's uid, so this call only addresses broadcasts under
        // the caller's own channel.
        database.collection(CHANNELS).document(creator).collection(BROADCASTS).document(id).delete().addOnCompleteListener { onComplete(it.exception?.let { e -> friendly(e, "BROADCAST COULD NOT BE REMOVED") }) }
    }

    /**
     * Files a new inquiry with status PENDING in the shared inquiries collection. It rejects a
     * signed-out caller, invalid input, a missing creator and an inquiry to the caller's own
     * channel, in that order.
     */
    fun sendInquiry(input: CreatorInquiryInput, onComplete: (String?) -> Unit) {
        val requester = auth.currentUser ?: run { onComplete("SIGN IN REQUIRED"); return }
        CreatorNetworkContract.validateInquiry(input)?.let { onComplete(it); return }
        val creator = CreatorNetworkContract.normalizedCreatorUid(input.creatorUid) ?: run { onComplete("CREATOR IS REQUIRED"); return }
        if (CreatorNetworkContract.isSameCreator(creator, requester.uid)) { onComplete("YOU CANNOT SEND AN INQUIRY TO YOUR OWN CHANNEL"); return }
        val ref = database.collection(INQUIRIES).document()
        val now = System.currentTimeMillis()
        ref.set(mapOf("requestId" to ref.id, "creatorUid" to creator, "type" to input.type.name, "requesterUid" to requester.uid, "requesterPlayerId" to input.requesterPlayerId.trim().uppercase(), "requesterDisplayName" to input.requesterDisplayName.trim(), "title" to input.title.trim(), "message" to input.message.trim(), "status" to CreatorInquiryStatus.PENDING.name, "createdAtMillis" to now, "updatedAtMillis" to now))
            .addOnCompleteListener { onComplete(it.exception?.let { e -> friendly(e, "CREATOR INQUIRY COULD NOT BE SENT") }) }
    }

    /**
     * Listens to inquiries addressed to the caller. The returned registration must be removed to
     * stop updates.
     */
    fun observeInbox(onChange: (CreatorInboxState) -> Unit): ListenerRegistration? {
        val creator = auth.currentUser?.uid ?: run { onChange(CreatorInboxState(loading = false, errorMessage = "SIGN IN REQUIRED")); return null }
        // The query has no orderBy, so the MAX_INBOX cap follows Firestore's default document-id
        // order, not date order. Sorting only happens afterwards, on the client.
        return database.collection(INQUIRIES).whereEqualTo("creatorUid", creator).limit(CreatorNetworkContract.MAX_INBOX.toLong()).addSnapshotListener { snapshot, error ->
            if (error != null) onChange(CreatorInboxState(loading = false, errorMessage = friendly(error, "CREATOR INBOX COULD NOT LOAD")))
            // Pending inquiries first, then newest first.
            else onChange(CreatorInboxState(snapshot?.documents.orEmpty().mapNotNull(::inquiryFrom).sortedWith(compareBy<CreatorInquiryRecord> { if (it.status == CreatorInquiryStatus.PENDING) 0 else 1 }.thenByDescending { it.createdAtMillis }), loading = false))
        }
    }

    /**
     * Sets an inquiry to ACCEPTED or DECLINED. Any other status is rejected before any read.
     */
    fun decideInquiry(requestId: String, status: CreatorInquiryStatus, onComplete: (String?) -> Unit) {
        val creator = auth.currentUser?.uid ?: run { onComplete("SIGN IN REQUIRED"); return }
        if (status !in setOf(CreatorInquiryStatus.ACCEPTED, CreatorInquiryStatus.DECLINED)) { onComplete("CHOOSE ACCEPT OR DECLINE"); return }
        val id = CreatorNetworkContract.normalizedInquiryId(requestId) ?: run { onComplete("INQUIRY IS REQUIRED"); return }
        val ref = database.collection(INQUIRIES).document(id)
        // The read, the checks and the update share one transaction. If another decision changes
        // the document meanwhile, Firestore retries, and canDecide then runs against the new
        // status.
        database.runTransaction { transaction ->
            val existing = inquiryFrom(transaction.get(ref)) ?: throw IllegalStateException("INQUIRY NOT FOUND")
            if (existing.creatorUid != creator) throw IllegalArgumentException("CREATOR AUTHORITY REQUIRED")
            if (!CreatorNetworkContract.canDecide(existing.status)) throw IllegalArgumentException("INQUIRY IS NO LONGER PENDING")
            transaction.update(ref, mapOf("status" to status.name, "updatedAtMillis" to System.currentTimeMillis()))
        }.addOnCompleteListener { onComplete(it.exception?.let { e -> friendly(e, "INQUIRY COULD NOT BE UPDATED") }) }
    }

    private fun channelFrom(snapshot: DocumentSnapshot): CreatorChannelRecord? = runCatching {
        // The return null calls exit channelFrom itself, since runCatching is inline. Only
        // creatorPlayerId, channelName and displayName are required; other fields default to
        // empty, false or 0, and creatorUid falls back to the document id. A field of the wrong
        // type throws inside the getters, and runCatching turns that into null, so mapNotNull
        // skips one bad document instead of failing the list.
        CreatorChannelRecord(snapshot.getString("creatorUid") ?: snapshot.id, snapshot.getString("creatorPlayerId") ?: return null, snapshot.getString("channelName") ?: return null, snapshot.getString("displayName") ?: return null, snapshot.getString("city").orEmpty(), snapshot.getString("regionCode").orEmpty(), snapshot.getString("countryCode").orEmpty(), snapshot.getString("bio").orEmpty(), (snapshot.get("topVenues") as? List<*>).orEmpty().filterIsInstance<String>(), snapshot.getBoolean("bookingOpen") ?: false, snapshot.getBoolean("sponsorOpen") ?: false, snapshot.getBoolean("active") ?: false, snapshot.getLong("matchesStreamed") ?: 0L, snapshot.getLong("watchMinutes") ?: 0L, snapshot.getLong("followerCount") ?: 0L, snapshot.getLong("createdAtMillis") ?: 0L, snapshot.getLong("updatedAtMillis") ?: 0L)
    }.getOrNull()

    private fun broadcastFrom(snapshot: DocumentSnapshot): CreatorBroadcastRecord? = runCatching {
        // A broadcast needs its creator, title, venue, start time, time zone and a source that
        // names a known constant. The id falls back to the document id, and the timestamps default
        // to 0.
        CreatorBroadcastRecord(snapshot.getString("broadcastId") ?: snapshot.id, snapshot.getString("creatorUid") ?: return null, snapshot.getString("title") ?: return null, snapshot.getString("venueName") ?: return null, snapshot.getString("city").orEmpty(), snapshot.getString("regionCode").orEmpty(), snapshot.getLong("startsAtMillis") ?: return null, snapshot.getString("timeZoneId") ?: return null, enumValue<CreatorBroadcastSource>(snapshot.getString("source") ?: return null) ?: return null, snapshot.getLong("createdAtMillis") ?: 0L, snapshot.getLong("updatedAtMillis") ?: 0L)
    }.getOrNull()

    private fun inquiryFrom(snapshot: DocumentSnapshot): CreatorInquiryRecord? = runCatching {
        // This mapper is stricter than the other two: every field except requestId is required,
        // including both timestamps, so an incomplete inquiry is dropped from the inbox and,
        // inside decideInquiry, reported as not found.
        CreatorInquiryRecord(snapshot.getString("requestId") ?: snapshot.id, snapshot.getString("creatorUid") ?: return null, enumValue<CreatorInquiryType>(snapshot.getString("type") ?: return null) ?: return null, snapshot.getString("requesterUid") ?: return null, snapshot.getString("requesterPlayerId") ?: return null, snapshot.getString("requesterDisplayName") ?: return null, snapshot.getString("title") ?: return null, snapshot.getString("message") ?: return null, enumValue<CreatorInquiryStatus>(snapshot.getString("status") ?: return null) ?: return null, snapshot.getLong("createdAtMillis") ?: return null, snapshot.getLong("updatedAtMillis") ?: return null)
    }.getOrNull()

    /**
     * Matches constant names exactly and returns null on no match, unlike valueOf, which throws.
     * For example, "pending" does not match PENDING.
     */
    private inline fun <reified T : Enum<T>> enumValue(raw: String): T? = T::class.java.enumConstants.firstOrNull { it.name == raw }
    /**
     * Uses the error's message only when it is non-blank, uppercased and cut to 180 characters; a
     * null error or blank message gives the fallback.
     */
    private fun friendly(error: Throwable?, fallback: String): String = error?.message?.takeIf(String::isNotBlank)?.uppercase()?.take(180) ?: fallback

    /**
     * BROADCASTS names a subcollection under each channel document, while the other three are
     * top-level collections.
     */
    private companion object {
        const val CHANNELS = "creatorChannels"
        const val FOLLOWS = "creatorFollows"
        const val BROADCASTS = "broadcasts"
        const val INQUIRIES = "creatorInquiries"
    }
}
