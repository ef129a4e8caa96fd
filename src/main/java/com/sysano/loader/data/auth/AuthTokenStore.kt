/*
 * Storage contract for two separate records, a pending authorization and a session, each read
 * (nullable), saved or cleared.
 */
package com.sysano.loader.data.auth

internal interface AuthTokenStore {
  fun readPendingAuth(): PendingAuth?

  fun savePendingAuth(value: PendingAuth)

  fun clearPendingAuth()

  fun readSession(): StoredSession?

  fun saveSession(value: StoredSession)

  fun clearSession()
}
