/*
 * Suspending read and write of runtime state as one string; read may return null.
 */
package com.sysano.loader.data.runtime

interface RuntimeStateStorage {
    suspend fun read(): String?
    suspend fun write(value: String)
}
