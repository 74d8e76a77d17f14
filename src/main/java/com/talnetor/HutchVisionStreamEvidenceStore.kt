/*
 * Persists one stream evidence state per match as a JSON string in private shared preferences,
 * keyed by the match's canonical key. load rebuilds the state and falls back to an empty state for
 * the requested identity when the record is blank, unparsable or belongs to another identity,
 * dropping invalid segments and times; save writes the same format, and clear removes the entry.
 */
package com.talnetor

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class HutchVisionStreamEvidenceStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "hutch_vision_stream_evidence",
        Context.MODE_PRIVATE
    )

    fun load(identity: BilliardHutchMatchIdentity): HutchVisionStreamEvidenceState {
        val raw = preferences.getString(identity.key(), null).orEmpty()
        // No stored entry, or a blank one, gives a fresh empty state for this identity.
        if (raw.isBlank()) return HutchVisionStreamEvidenceState(identity)

        // Any exception while parsing is caught by getOrElse below and also yields an empty state.
        return runCatching {
            val json = JSONObject(raw)
            // These early returns leave load itself, since runCatching is inline.
            val storedIdentity = BilliardHutchMatchIdentity.fromWire(
                source = json.optString("source"),
                sourceId = json.optString("sourceId"),
                matchId = json.optString("matchId")
            ) ?: return HutchVisionStreamEvidenceState(identity)
            // A record whose stored identity differs from the requested one is ignored rather than
            // merged.
            if (storedIdentity.canonicalKey != identity.canonicalKey) {
                return HutchVisionStreamEvidenceState(identity)
            }

            val segments = mutableListOf<HutchVisionStreamSegment>()
            val jsonSegments = json.optJSONArray("segments") ?: JSONArray()
            for (index in 0 until jsonSegments.length()) {
                val item = jsonSegments.optJSONObject(index) ?: continue
                val start = item.optLong("startedAtMs", -1L)
                // Segments with a missing or non-positive start are skipped.
                if (start <= 0L) continue
                // A missing end reads as -1 and fails the check, so the segment loads as open; an
                // end before the start is treated the same way.
                val end = item.optLong("endedAtMs", -1L).takeIf { it >= start }
                segments.add(
                    HutchVisionStreamSegment(
                        startedAtMs = start,
                        endedAtMs = end,
                        cameraActive = item.optBoolean("cameraActive", false)
                    )
                )
            }

            val interruptions = mutableListOf<Long>()
            val jsonInterruptions = json.optJSONArray("interruptions") ?: JSONArray()
            for (index in 0 until jsonInterruptions.length()) {
                // Missing or non-positive interruption times are dropped.
                val at = jsonInterruptions.optLong(index, -1L)
                if (at > 0L) interruptions.add(at)
            }

            HutchVisionStreamEvidenceState(identity, segments, interruptions)
        }.getOrElse {
            HutchVisionStreamEvidenceState(identity)
        }
    }

    fun save(state: HutchVisionStreamEvidenceState) {
        val json = JSONObject()
        json.put("source", state.matchIdentity.source.wireValue)
        json.put("sourceId", state.matchIdentity.sourceId)
        json.put("matchId", state.matchIdentity.matchId)

        val segments = JSONArray()
        state.segments.forEach { segment ->
            segments.put(JSONObject().apply {
                put("startedAtMs", segment.startedAtMs)
                // An open segment is written without endedAtMs, which load turns back into null.
                segment.endedAtMs?.let { put("endedAtMs", it) }
                put("cameraActive", segment.cameraActive)
            })
        }
        json.put("segments", segments)

        val interruptions = JSONArray()
        state.unexpectedInterruptionAtMs.forEach(interruptions::put)
        json.put("interruptions", interruptions)

        // apply commits to memory at once and writes to disk in the background.
        preferences.edit().putString(state.matchIdentity.key(), json.toString()).apply()
    }

    fun clear(identity: BilliardHutchMatchIdentity) {
        preferences.edit().remove(identity.key()).apply()
    }

    /**
     * The same key is used by load, save and clear.
     */
    private fun BilliardHutchMatchIdentity.key(): String = "match_$canonicalKey"
}
