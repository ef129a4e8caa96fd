/*
 * Ties a client to the store generation it was opened under; closing it closes the client.
 */
package com.sysano.loader.bridge

internal data class BridgeSession(
    val generation: Long,
    val client: BridgeClient
) : AutoCloseable {
    override fun close() = client.close()
}
