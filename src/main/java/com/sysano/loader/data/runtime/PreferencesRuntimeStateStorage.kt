/*
 * Keeps the serialized runtime state as one preference string; the repository treats a null read
 * as empty.
 */
package com.sysano.loader.data.runtime

import com.sysano.loader.data.PreferencesRepository

internal class PreferencesRuntimeStateStorage(
    private val preferences: PreferencesRepository,
) : RuntimeStateStorage {
    override suspend fun read(): String? =
        preferences.readRuntimeState()

    override suspend fun write(value: String) {
        preferences.writeRuntimeState(value)
    }
}
