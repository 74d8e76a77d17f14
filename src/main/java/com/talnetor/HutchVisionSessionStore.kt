/*
 * Stores one vision session per match, each holding an optional table calibration and an event
 * timeline, as a single JSON array string under one key in a Preferences DataStore. Every load,
 * save and clear decodes the whole array into a map keyed by the identity's canonicalKey, and save
 * and clear change that map and write it back inside one DataStore edit. Decoding is lenient: bad
 * entries are skipped, and a parse exception yields an empty map, which the next save then
 * overwrites with only its own session.
 */
package com.talnetor

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The delegate yields one DataStore for this file name, so every HutchVisionSessionStore instance
 * reads and writes the same data.
 */
internal val Context.hutchVisionSessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "hutch_vision_sessions")

class HutchVisionSessionStore(context: Context) {
    // Keeping the application context means the store does not hold on to an Activity.
    private val appContext = context.applicationContext

    suspend fun load(identity: BilliardHutchMatchIdentity): HutchVisionPersistedSession? {
        val preferences = appContext.hutchVisionSessionDataStore.data
            .catch { error ->
                // An unreadable store is treated as empty; other failures propagate.
                if (error is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw error
                }
            }
            .first()
        // A missing key becomes "" through orEmpty, which decodeSessions turns into an empty map,
        // so an absent or undecodable store gives null.
        return decodeSessions(preferences[Keys.sessionsJson].orEmpty())[identity.canonicalKey]
    }

    suspend fun save(
        identity: BilliardHutchMatchIdentity,
        calibration: HutchVisionTableCalibration?,
        timeline: List<HutchVisionEvent>
    ) {
        appContext.hutchVisionSessionDataStore.edit { preferences ->
            val sessions = decodeSessions(preferences[Keys.sessionsJson].orEmpty()).toMutableMap()
            // A save with no calibration and no events deletes the match's entry instead of
            // storing an empty session.
            if (calibration == null && timeline.isEmpty()) {
                sessions.remove(identity.canonicalKey)
            } else {
                sessions[identity.canonicalKey] = HutchVisionPersistedSession(
                    identity = identity,
                    calibration = calibration,
                    timeline = timeline
                )
            }
            // When no sessions remain, the key is removed rather than holding an empty array.
            if (sessions.isEmpty()) {
                preferences.remove(Keys.sessionsJson)
            } else {
                preferences[Keys.sessionsJson] = encodeSessions(sessions)
            }
        }
    }

    suspend fun clear(identity: BilliardHutchMatchIdentity) {
        appContext.hutchVisionSessionDataStore.edit { preferences ->
            val sessions = decodeSessions(preferences[Keys.sessionsJson].orEmpty()).toMutableMap()
            sessions.remove(identity.canonicalKey)
            if (sessions.isEmpty()) {
                preferences.remove(Keys.sessionsJson)
            } else {
                preferences[Keys.sessionsJson] = encodeSessions(sessions)
            }
        }
    }

    // Map keys are not written; decodeSessions rebuilds them from source, sourceId and matchId. A
    // null calibration leaves "corners" out, which decodeCalibration reads back as null.
    private fun encodeSessions(sessions: Map<String, HutchVisionPersistedSession>): String {
        val root = JSONArray()
        sessions.values.forEach { session ->
            root.put(JSONObject().apply {
                put("source", session.identity.source.wireValue)
                put("sourceId", session.identity.sourceId)
                put("matchId", session.identity.matchId)
                session.calibration?.let { calibration ->
                    put("corners", JSONArray().apply {
                        calibration.corners.forEach { point ->
                            put(JSONObject().apply {
                                // Floats are widened to Double to match optDouble on read, so
                                // 0.25f is written as 0.25.
                                put("x", point.x.toDouble())
                                put("y", point.y.toDouble())
                            })
                        }
                    })
                }
                put("timeline", JSONArray().apply {
                    session.timeline.forEach { event -> put(encodeEvent(event)) }
                })
            })
        }
        return root.toString()
    }

    private fun decodeSessions(json: String): Map<String, HutchVisionPersistedSession> {
        if (json.isBlank()) return emptyMap()
        // runCatching catches a JSONException from a malformed root string and any exception from
        // the helpers, and turns either into an empty map for the whole store.
        return runCatching {
            val root = JSONArray(json)
            buildMap {
                for (index in 0 until root.length()) {
                    // Non-object entries and identities that fromWire rejects are skipped without
                    // affecting the other sessions.
                    val item = root.optJSONObject(index) ?: continue
                    val identity = BilliardHutchMatchIdentity.fromWire(
                        item.optString("source"),
                        item.optString("sourceId"),
                        item.optString("matchId")
                    ) ?: continue
                    val calibration = decodeCalibration(item.optJSONArray("corners"))
                    // A null timeline, meaning any bad event, drops the whole session, while a
                    // missing timeline array becomes an empty list.
                    val timeline = decodeTimeline(identity, item.optJSONArray("timeline")) ?: continue
                    // Sessions with an invalid stored calibration are dropped.
                    if (calibration != null &&
                        HutchVisionContract.validateCalibration(calibration) != null
                    ) continue
                    // If two entries share a canonical key, the later one replaces the earlier.
                    put(
                        identity.canonicalKey,
                        HutchVisionPersistedSession(identity, calibration, timeline)
                    )
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun decodeCalibration(array: JSONArray?): HutchVisionTableCalibration? {
        if (array == null) return null
        val corners = mutableListOf<HutchVisionPoint>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // A missing or non-numeric coordinate becomes NaN instead of being skipped, so the
            // point is still counted and decodeSessions' validation decides about it. Non-object
            // corner items, however, are skipped and reduce the count.
            corners += HutchVisionPoint(
                x = item.optDouble("x", Double.NaN).toFloat(),
                y = item.optDouble("y", Double.NaN).toFloat()
            )
        }
        return HutchVisionTableCalibration(corners)
    }

    private fun decodeTimeline(
        identity: BilliardHutchMatchIdentity,
        array: JSONArray?
    ): List<HutchVisionEvent>? {
        if (array == null || array.length() == 0) return emptyList()
        val events = mutableListOf<HutchVisionEvent>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: return null
            val event = decodeEvent(identity, item) ?: return null
            // Each stored event is rechecked with the same append rule against the events accepted
            // so far, in stored order. The first rejection discards the whole timeline.
            if (HutchVisionContract.validateAppend(events, event) != null) return null
            events += event
        }
        return events
    }

    @Throws(JSONException::class)
    private fun encodeEvent(event: HutchVisionEvent): JSONObject = JSONObject().apply {
        put("sequence", event.sequence)
        put("elapsedRealtimeMs", event.elapsedRealtimeMs)
        put("wallClockMs", event.wallClockMs)
        // Enums are stored by name. If a constant is renamed, an event whose type no longer
        // matches is decoded as null and its session's timeline is dropped, while an unmatched
        // actor falls back to NONE.
        put("type", event.type.name)
        put("actor", event.actor.name)
        event.playerOneScore?.let { put("playerOneScore", it) }
        event.playerTwoScore?.let { put("playerTwoScore", it) }
        event.rackNumber?.let { put("rackNumber", it) }
        event.shotClockSeconds?.let { put("shotClockSeconds", it) }
        event.highlightType?.let { put("highlightType", it.name) }
        event.liveState?.let { put("liveState", it.name) }
        put("note", event.note)
    }

    private fun decodeEvent(
        identity: BilliardHutchMatchIdentity,
        item: JSONObject
    ): HutchVisionEvent? {
        val type = enumValueOrNull<HutchVisionEventType>(item.optString("type")) ?: return null
        return HutchVisionEvent(
            matchIdentity = identity,
            sequence = item.optInt("sequence", -1),
            elapsedRealtimeMs = item.optLong("elapsedRealtimeMs", -1L),
            wallClockMs = item.optLong("wallClockMs", -1L),
            type = type,
            actor = enumValueOrNull<HutchVisionActor>(item.optString("actor")) ?: HutchVisionActor.NONE,
            playerOneScore = item.optionalInt("playerOneScore"),
            playerTwoScore = item.optionalInt("playerTwoScore"),
            rackNumber = item.optionalInt("rackNumber"),
            shotClockSeconds = item.optionalInt("shotClockSeconds"),
            highlightType = enumValueOrNull<HutchVisionHighlightType>(item.optString("highlightType")),
            liveState = enumValueOrNull<HutchVisionLiveState>(item.optString("liveState")),
            note = HutchVisionContract.cleanNote(item.optString("note"))
        )
    }

    // optInt alone returns 0 for an absent key, so has and isNull keep absence as null. A present
    // but non-numeric value such as "rackNumber":"x" still gives 0.
    private fun JSONObject.optionalInt(name: String): Int? =
        if (has(name) && !isNull(name)) optInt(name) else null

    // optString returns "" for a missing key, which maps to null here. An unknown name makes
    // enumValueOf throw IllegalArgumentException, which runCatching turns into null.
    private inline fun <reified T> enumValueOrNull(value: String): T? where T : Enum<T> =
        if (value.isBlank()) null else runCatching { enumValueOf<T>(value) }.getOrNull()

    private object Keys {
        // All sessions live under this one key, so renaming it leaves the existing data unread.
        val sessionsJson = stringPreferencesKey("sessions_json")
    }
}
