/*
 * Keeps named player profiles as one JSON array string under a single key in private
 * SharedPreferences. Each save or delete reloads the whole list, changes it and rewrites the
 * entire array, sorted by lowercase name. Names are matched without regard to case, and chip
 * counts are clamped to 1–20 both on reading and on writing.
 */
package com.talnetor

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

internal class TournamentPlayerProfileStore(
    context: Context
) {
    private val preferences = context.getSharedPreferences(
        "tournament_player_profiles",
        Context.MODE_PRIVATE
    )

    fun loadProfiles(): List<TournamentPlayerProfile> {
        // A missing key becomes an empty string, giving an empty list.
        val rawJson = preferences.getString(KEY_PROFILES, null).orEmpty()
        if (rawJson.isBlank()) return emptyList()

        // Any parsing failure yields an empty list instead of throwing.
        return try {
            val array = JSONArray(rawJson)

            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    val name = item.optString("name").trim()
                    // A missing count defaults to 3; a stored 0 reads as 1 and 50 reads as 20.
                    val startingChips = item.optInt("startingChips", 3)
                        .coerceIn(1, 20)

                    // Entries with blank names are dropped.
                    if (name.isNotBlank()) {
                        add(
                            TournamentPlayerProfile(
                                name = name,
                                startingChips = startingChips
                            )
                        )
                    }
                }
            }.sortedBy { it.name.lowercase() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveProfile(
        name: String,
        startingChips: Int
    ) {
        val cleanName = name.trim()

        if (cleanName.isBlank()) {
            return
        }

        val profiles = loadProfiles().toMutableList()
        // A case-insensitive match is replaced, so saving "ann" over "Ann" also changes the stored
        // name's casing.
        val index = profiles.indexOfFirst {
            it.name.equals(cleanName, ignoreCase = true)
        }

        val profile = TournamentPlayerProfile(
            name = cleanName,
            startingChips = startingChips.coerceIn(1, 20)
        )

        if (index >= 0) {
            profiles[index] = profile
        } else {
            profiles.add(profile)
        }

        writeProfiles(profiles)
    }

    fun deleteProfile(name: String) {
        writeProfiles(
            loadProfiles().filterNot {
                // The argument is trimmed, and every profile matching it without regard to case is
                // removed.
                it.name.equals(name.trim(), ignoreCase = true)
            }
        )
    }

    private fun writeProfiles(
        profiles: List<TournamentPlayerProfile>
    ) {
        val array = JSONArray()

        profiles
            .sortedBy { it.name.lowercase() }
            .forEach { profile ->
                array.put(
                    JSONObject().apply {
                        put("name", profile.name)
                        put(
                            "startingChips",
                            profile.startingChips.coerceIn(1, 20)
                        )
                    }
                )
            }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next loadProfiles already sees the change.
        preferences.edit()
            .putString(KEY_PROFILES, array.toString())
            .apply()
    }

    private companion object {
        const val KEY_PROFILES = "profiles_json"
    }
}
