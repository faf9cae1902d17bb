package com.minevan.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one Preferences DataStore file, read and edited by SessionRepository.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
