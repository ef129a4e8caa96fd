/*
 * Holds the single active port and key under one lock; open hands out a client tagged with the
 * current generation, and isCurrent later tells whether any activate or clear has happened since.
 */
package com.sysano.loader.bridge

import kotlinx.serialization.json.Json

internal object BridgeSessionStore {
    private val lock = Any()
    private var port = 0
    private var key = ""
    // Bumped on every activate/clear so sessions opened earlier can tell they are stale.
    private var generation = 0L

    fun activate(newPort: Int, newKey: String) {
        synchronized(lock) {
            require(newPort in 1024..65535)
            // The key must be exactly 64 lowercase hex characters.
            require(newKey.matches(Regex("^[0-9a-f]{64}$")))
            port = newPort
            key = newKey
            generation += 1
        }
    }

    fun clear() {
        synchronized(lock) {
            port = 0
            key = ""
            generation += 1
        }
    }

    fun open(json: Json): BridgeSession? = synchronized(lock) {
        // Returns null before the first activate and after every clear.
        if (port == 0 || key.isEmpty()) return null
        BridgeSession(generation, BridgeClient(port, key, json))
    }

    fun isCurrent(expectedGeneration: Long): Boolean = synchronized(lock) {
        port != 0 && key.isNotEmpty() && generation == expectedGeneration
    }
}
