/*
 * Supplies sessions to the executor through a suspending acquire call.
 */
package com.sysano.loader.launch

interface RootCommandSessionProvider {
    suspend fun acquire(): RootCommandSession
}
