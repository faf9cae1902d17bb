/*
 * Persists the signed-in session and one display preference in a Preferences DataStore reached
 * through context.dataStore. The Flow properties emit again on every stored change, while the get
 * functions read one snapshot through first(). saveTokens and clear each make all their changes in
 * a single edit transaction.
 */
package com.minevan.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SessionRepository(private val context: Context) {

    private val emailKey = stringPreferencesKey("email")
    private val accessTokenKey = stringPreferencesKey("access_token")
    private val refreshTokenKey = stringPreferencesKey("refresh_token")
    private val expiresAtKey = longPreferencesKey("expires_at")
    private val showPastScanEventsKey = booleanPreferencesKey("show_past_scan_events")

    /**
     * Emits an empty string when no email is stored, including after clear.
     */
    val email: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[emailKey] ?: ""
    }

    // Logged in only when both tokens are present and non-blank
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { prefs ->
        !prefs[accessTokenKey].isNullOrBlank() && !prefs[refreshTokenKey].isNullOrBlank()
    }

    val showPastScanEvents: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[showPastScanEventsKey] ?: false
    }

    suspend fun setShowPastScanEvents(show: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[showPastScanEventsKey] = show
        }
    }

    /**
     * Returns an empty string when absent, so callers test for blank rather than null.
     */
    suspend fun getAccessToken(): String =
        context.dataStore.data.first()[accessTokenKey] ?: ""

    suspend fun getRefreshToken(): String =
        context.dataStore.data.first()[refreshTokenKey] ?: ""

    /**
     * Gives 0L when no tokens have been saved, a time that is always in the past.
     */
    suspend fun getExpiresAt(): Long =
        context.dataStore.data.first()[expiresAtKey] ?: 0L

    suspend fun saveEmail(email: String) {
        context.dataStore.edit { prefs ->
            prefs[emailKey] = email
        }
    }

    /**
     * For example, an expiresIn of 3600 stores the current time plus 3,600,000 ms.
     */
    suspend fun saveTokens(tokens: AuthTokens) {
        // expiresIn is in seconds; stored as absolute epoch millis
        val expiresAt = System.currentTimeMillis() + tokens.expiresIn * 1000
        context.dataStore.edit { prefs ->
            prefs[accessTokenKey] = tokens.accessToken
            prefs[refreshTokenKey] = tokens.refreshToken
            prefs[expiresAtKey] = expiresAt
        }
    }

    /**
     * Removes only the session keys, so showPastScanEvents keeps its value after logout.
     */
    suspend fun clear() {
        context.dataStore.edit { prefs ->
            prefs.remove(emailKey)
            prefs.remove(accessTokenKey)
            prefs.remove(refreshTokenKey)
            prefs.remove(expiresAtKey)
        }
    }
}
