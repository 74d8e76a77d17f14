package com.talnetor

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One preferences file for all saved stream profiles and the selected profile id.
 */
val Context.streamProfileDataStore: DataStore<Preferences> by preferencesDataStore(name = "stream_profiles")
