/*
 * Runs root commands under a time limit, acquiring a session from the provider and aborting it if
 * the wait is cancelled or times out.
 */
package com.sysano.loader.launch

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeout

class RootCommandExecutor(
    private val sessionProvider: RootCommandSessionProvider = LibsuRootCommandSessionProvider,
) {
    suspend fun execute(
        timeoutMillis: Long,
        commands: Array<String>,
    ): RootCommandResult {
        require(timeoutMillis > 0) { "Root command timeout must be positive." }
        require(commands.isNotEmpty()) { "At least one root command is required." }

        // Kept outside withTimeout so the catch can abort a session acquired before the timeout;
        // null means none was acquired yet.
        var session: RootCommandSession? = null
        return try {
            withTimeout(timeoutMillis) {
                session = sessionProvider.acquire()
                checkNotNull(session).execute(commands.toList())
            }
        } catch (error: CancellationException) {
            // Covers timeouts as well; the acquired session must not keep running.
            session?.abort()
            throw error
        }
    }
}
