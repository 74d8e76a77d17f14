/*
 * Persists an encoded tournament state string in private shared preferences and keeps one earlier
 * version as a backup. saveState moves the current value into the backup slot before overwriting
 * it. restoreBackupState copies that backup back into the current slot, and clearState removes
 * both.
 */
package com.talnetor

import android.content.Context
import android.content.SharedPreferences

class TournamentStateStore(context: Context) {

    private val preferences = context.getSharedPreferences(
        "visual_chip_tournament_state",
        Context.MODE_PRIVATE
    )

    /**
     * Blank stored values are reported as absent, matching hasSavedState.
     */
    fun loadState(): String? {
        return preferences
            .getString(KEY_STATE, null)
            ?.takeIf { it.isNotBlank() }
    }

    fun loadBackupState(): String? {
        return preferences
            .getString(KEY_BACKUP_STATE, null)
            ?.takeIf { it.isNotBlank() }
    }

    fun saveState(encodedState: String) {
        // Blank input is ignored, so it never overwrites the current state or the backup.
        if (encodedState.isBlank()) {
            return
        }

        val previous = loadState()

        preferences.edit().run {
            // The backup is replaced only when the state actually changes; saving the same string
            // twice keeps the older backup.
            if (
                !previous.isNullOrBlank() &&
                previous != encodedState
            ) {
                putString(KEY_BACKUP_STATE, previous)
            }

            putString(KEY_STATE, encodedState)
            // apply commits to disk asynchronously, but reads from this preferences object see the
            // new values immediately.
            apply()
        }
    }

    fun hasSavedState(): Boolean {
        return !preferences
            .getString(KEY_STATE, null)
            .isNullOrBlank()
    }

    fun hasBackupState(): Boolean {
        return !preferences
            .getString(KEY_BACKUP_STATE, null)
            .isNullOrBlank()
    }

    fun restoreBackupState(): String? {
        val backup = loadBackupState() ?: return null

        // The backup slot stays unchanged, so the state it replaces is lost and the same backup
        // can be restored again.
        preferences.edit()
            .putString(KEY_STATE, backup)
            .apply()

        return backup
    }

    fun clearState() {
        preferences.edit()
            .remove(KEY_STATE)
            .remove(KEY_BACKUP_STATE)
            .apply()
    }

    private companion object {
        const val KEY_STATE = "tournament_state"
        const val KEY_BACKUP_STATE = "tournament_state_backup"
    }
}
