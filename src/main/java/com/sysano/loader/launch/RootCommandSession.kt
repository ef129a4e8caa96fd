/*
 * Runs a command list and returns its result; the executor calls abort when cancelled.
 */
package com.sysano.loader.launch

interface RootCommandSession {
    suspend fun execute(commands: List<String>): RootCommandResult

    fun abort()
}
