package com.sysano.loader.data.auth

import android.content.Context
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps the pending authorization and the signed-in session in the app's private preferences,
 * each as one JSON record. A record that no longer decodes reads as absent and is removed.
 */
internal class TokenVault(context: Context, private val json: Json) : AuthTokenStore {
  private val preferences = context.applicationContext
    .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  override fun readPendingAuth(): PendingAuth? = read(PENDING_AUTH_KEY, PendingAuth.serializer())

  override fun savePendingAuth(value: PendingAuth) = write(PENDING_AUTH_KEY, PendingAuth.serializer(), value)

  override fun clearPendingAuth() = remove(PENDING_AUTH_KEY)

  override fun readSession(): StoredSession? = read(SESSION_KEY, StoredSession.serializer())

  override fun saveSession(value: StoredSession) = write(SESSION_KEY, StoredSession.serializer(), value)

  override fun clearSession() = remove(SESSION_KEY)

  private fun <T> read(key: String, serializer: KSerializer<T>): T? {
    val raw = preferences.getString(key, null) ?: return null
    return runCatching { json.decodeFromString(serializer, raw) }
      .onFailure { remove(key) }
      .getOrNull()
  }

  // commit() so a record is on disk before the caller goes on (e.g. before the exchange call).
  private fun <T> write(key: String, serializer: KSerializer<T>, value: T) {
    preferences.edit().putString(key, json.encodeToString(serializer, value)).commit()
  }

  private fun remove(key: String) {
    preferences.edit().remove(key).commit()
  }

  private companion object {
    const val PREFERENCES_NAME = "sysano_auth"
    const val PENDING_AUTH_KEY = "pending_auth_v1"
    const val SESSION_KEY = "session_v1"
  }
}
