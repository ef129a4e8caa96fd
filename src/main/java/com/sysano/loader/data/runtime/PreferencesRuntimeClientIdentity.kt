/*
 * Gets the client id by passing the stored preference value through ensureClientId, whose result
 * is returned.
 */
package com.sysano.loader.data.runtime

import com.sysano.loader.data.PreferencesRepository
import kotlinx.coroutines.flow.first

internal class PreferencesRuntimeClientIdentity(
    private val preferences: PreferencesRepository,
) : RuntimeClientIdentity {
    override suspend fun clientId(): String =
        preferences.ensureClientId(
            preferences.values.first().clientInstanceId,
        )
}
