/*
 * Keeps at most one live session in private shared preferences, tagged with the trimmed uid of the
 * owner who saved it. save checks the session as a recovery record and writes only a valid one.
 * load rebuilds the record and returns a cleanup session only for that same owner. clearForOwner
 * wipes the file only when the stored owner matches.
 */
package com.talnetor

import android.content.Context

internal class BilliardHutchLiveSessionRecoveryStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    fun save(ownerUid: String, session: BilliardHutchLiveSession) {
        val cleanOwner = ownerUid.trim()
        // Blank ids are rejected early, and the call returns without writing anything.
        if (cleanOwner.isBlank() ||
            session.sessionId.isBlank() ||
            session.streamId.isBlank()
        ) return

        val candidate = BilliardHutchLiveSessionRecoveryRecord(
            ownerUid = cleanOwner,
            sessionId = session.sessionId,
            streamId = session.streamId,
            title = session.title,
            watchUrl = session.watchUrl,
            testMode = session.testMode,
            source = session.source,
            sourceId = session.sourceId,
            matchId = session.matchId
        )
        // Catches a partial match link, such as a source with a blank matchId, which the check
        // above lets through.
        if (!candidate.isValid) return

        // Every key is overwritten, so a later save replaces the earlier session even for a
        // different owner.
        preferences.edit()
            .putString(KEY_OWNER_UID, cleanOwner)
            .putString(KEY_SESSION_ID, session.sessionId)
            .putString(KEY_STREAM_ID, session.streamId)
            .putString(KEY_TITLE, session.title)
            .putString(KEY_WATCH_URL, session.watchUrl)
            .putBoolean(KEY_TEST_MODE, session.testMode)
            .putString(KEY_SOURCE, session.source.trim())
            .putString(KEY_SOURCE_ID, session.sourceId.trim())
            .putString(KEY_MATCH_ID, session.matchId.trim())
            .apply()
    }

    fun load(ownerUid: String): BilliardHutchLiveSession? {
        val cleanOwner = ownerUid.trim()
        if (cleanOwner.isBlank()) return null

        // Missing keys read as empty strings and test mode defaults to true, so an empty store
        // yields an invalid record and null.
        val record = BilliardHutchLiveSessionRecoveryRecord(
            ownerUid = preferences.getString(KEY_OWNER_UID, "").orEmpty(),
            sessionId = preferences.getString(KEY_SESSION_ID, "").orEmpty(),
            streamId = preferences.getString(KEY_STREAM_ID, "").orEmpty(),
            title = preferences.getString(KEY_TITLE, "").orEmpty(),
            watchUrl = preferences.getString(KEY_WATCH_URL, "").orEmpty(),
            testMode = preferences.getBoolean(KEY_TEST_MODE, true),
            source = preferences.getString(KEY_SOURCE, "").orEmpty(),
            sourceId = preferences.getString(KEY_SOURCE_ID, "").orEmpty(),
            matchId = preferences.getString(KEY_MATCH_ID, "").orEmpty()
        )
        return record
            .takeIf { candidate -> candidate.isValid && candidate.ownerUid == cleanOwner }
            ?.toCleanupSession()
    }

    fun clearForOwner(ownerUid: String) {
        val currentOwner = preferences.getString(KEY_OWNER_UID, "").orEmpty()
        // A blank stored owner means nothing was saved. A different owner's session is left in
        // place.
        if (currentOwner.isNotBlank() && currentOwner == ownerUid.trim()) {
            // clear drops every key in this preferences file, not only the session fields.
            preferences.edit().clear().apply()
        }
    }

    private companion object {
        const val PREFS_NAME = "billiardhutch_live_session_recovery"
        const val KEY_OWNER_UID = "owner_uid"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_STREAM_ID = "stream_id"
        const val KEY_TITLE = "title"
        const val KEY_WATCH_URL = "watch_url"
        const val KEY_TEST_MODE = "test_mode"
        const val KEY_SOURCE = "source"
        const val KEY_SOURCE_ID = "source_id"
        const val KEY_MATCH_ID = "match_id"
    }
}
