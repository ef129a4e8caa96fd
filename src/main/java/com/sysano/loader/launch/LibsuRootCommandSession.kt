/*
 * Runs a batch of commands as one job on a libsu root shell, collecting stdout and stderr into
 * lists and returning them with the exit code. Completion is polled every 25 ms with a suspending
 * delay, so cancelling the coroutine ends the wait.
 */
package com.sysano.loader.launch

import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.delay

class LibsuRootCommandSession(private val shell: Shell) : RootCommandSession {
    override suspend fun execute(commands: List<String>): RootCommandResult {
        val stdout = mutableListOf<String>()
        val stderr = mutableListOf<String>()
        val job = shell.newJob()
            .add(*commands.toTypedArray())
            .to(stdout, stderr)
        val future = job.enqueue()

        return try {
            while (!future.isDone()) {
                delay(COMPLETION_POLL_MS)
            }
            val result = future.get()
            RootCommandResult(
                code = result.code,
                out = stdout.toList(),
                err = stderr.toList(),
            )
        } finally {
            // Cancelled or failed before the job finished: close the shell.
            if (!future.isDone()) {
                abort()
            }
        }
    }

    /**
     * Closing the shell ends this session; any exception thrown by close is swallowed.
     */
    override fun abort() {
        runCatching { shell.close() }
    }

    private companion object {
        const val COMPLETION_POLL_MS = 25L
    }
}
