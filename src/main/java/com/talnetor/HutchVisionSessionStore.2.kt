package com.talnetor

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this the only DataStore for this file name; renaming it leaves stored sessions behind.
 */
internal val Context.hutchVisionSessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "hutch_vision_sessions")
