/*
 * Keeps a list of streaming profiles and the id of the selected one in a preferences DataStore.
 * The whole list is held as one JSON array string, passed through StreamProfileCipher before it is
 * written. Reads go through the two flows, which decode the stored value on each emission. Writes
 * run inside edit blocks that decode the current list, change it and re-encode it in one
 * transaction, so the list and the selection are updated together.
 */
package com.talnetor

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class StreamProfileStore(private val context: Context) {
    private object Keys {
        val profilesJson = stringPreferencesKey("profiles_json")
        val selectedProfileId = stringPreferencesKey("selected_profile_id")
    }

    private val profileCipher = StreamProfileCipher(context)

    /**
     * An IOException while reading is turned into empty preferences, so collectors see an empty
     * list instead of a failed flow; any other exception still ends the flow.
     */
    val profilesFlow: Flow<List<StreamProfile>> =
        context.streamProfileDataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .map { preferences -> decodeStoredProfiles(preferences[Keys.profilesJson].orEmpty()) }

    /**
     * Emits null both when no profile has been selected and after a read IOException.
     */
    val selectedProfileIdFlow: Flow<String?> =
        context.streamProfileDataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .map { preferences -> preferences[Keys.selectedProfileId] }

    suspend fun saveProfile(profile: StreamProfile) {
        context.streamProfileDataStore.edit { preferences ->
            val existingProfiles = decodeStoredProfiles(preferences[Keys.profilesJson].orEmpty()).toMutableList()
            // Matching by id makes this an upsert: an existing profile keeps its position in the
            // list and only its fields change.
            val existingIndex = existingProfiles.indexOfFirst { it.id == profile.id }
            if (existingIndex >= 0) {
                existingProfiles[existingIndex] = profile
            } else {
                existingProfiles.add(profile)
            }
            preferences[Keys.profilesJson] = profileCipher.encrypt(encodeProfiles(existingProfiles))
            // Saving always makes the saved profile the selected one, whether it was new or
            // replaced.
            preferences[Keys.selectedProfileId] = profile.id
        }
    }

    suspend fun deleteProfile(profileId: String) {
        context.streamProfileDataStore.edit { preferences ->
            val remainingProfiles = decodeStoredProfiles(preferences[Keys.profilesJson].orEmpty())
                .filterNot { it.id == profileId }
            preferences[Keys.profilesJson] = profileCipher.encrypt(encodeProfiles(remainingProfiles))
            // Selection moves only when the deleted profile was the selected one; for example,
            // deleting selected B from [A, B, C] selects A, and deleting the last profile removes
            // the key.
            if (preferences[Keys.selectedProfileId] == profileId) {
                val nextSelectedId = remainingProfiles.firstOrNull()?.id
                if (nextSelectedId == null) {
                    preferences.remove(Keys.selectedProfileId)
                } else {
                    preferences[Keys.selectedProfileId] = nextSelectedId
                }
            }
        }
    }

    /**
     * The id is not checked against the stored list; getSelectedProfile copes with an id that
     * matches nothing.
     */
    suspend fun selectProfile(profileId: String) {
        context.streamProfileDataStore.edit { preferences ->
            preferences[Keys.selectedProfileId] = profileId
        }
    }

    suspend fun getProfiles(): List<StreamProfile> = profilesFlow.first()

    suspend fun getSelectedProfile(): StreamProfile? {
        val profiles = profilesFlow.first()
        val selectedProfileId = selectedProfileIdFlow.first()
        // An unmatched or missing selected id falls back to the first profile, so this returns
        // null only when the list is empty.
        return profiles.firstOrNull { it.id == selectedProfileId } ?: profiles.firstOrNull()
    }

    internal fun decodeStoredProfiles(storedValue: String): List<StreamProfile> {
        // Any exception from decrypting or parsing yields an empty list instead of propagating to
        // the flow or the edit block.
        return runCatching {
            decodeProfiles(profileCipher.decryptOrLegacy(storedValue))
        }.getOrElse {
            emptyList()
        }
    }

    private fun encodeProfiles(profiles: List<StreamProfile>): String {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject().apply {
                    put("id", profile.id)
                    put("name", profile.name)
                    // The platform is stored by enum constant name, which decodeProfiles reads
                    // back with valueOf.
                    put("platform", profile.platform.name)
                    put("serverUrl", profile.serverUrl)
                    put("streamKey", profile.streamKey)
                }
            )
        }
        return array.toString()
    }

    private fun decodeProfiles(json: String): List<StreamProfile> {
        if (json.isBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped; missing string fields come
                    // back from optString as empty strings.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    val name = item.optString("name")
                    val serverUrl = item.optString("serverUrl")
                    val streamKey = item.optString("streamKey")
                    val platform = runCatching {
                        StreamPlatform.valueOf(item.optString("platform"))
                    }.getOrDefault(StreamPlatform.CUSTOM_RTMP)
                    // Profiles with a blank id or name are dropped, while an empty serverUrl or
                    // streamKey is kept.
                    if (id.isNotBlank() && name.isNotBlank()) {
                        add(
                            StreamProfile(
                                id = id,
                                name = name,
                                platform = platform,
                                serverUrl = serverUrl,
                                streamKey = streamKey
                            )
                        )
                    }
                }
            }
        } catch (_: Exception) {
            // Malformed JSON yields an empty list, so no partly built list is returned.
            emptyList()
        }
    }
}
