/*
 * Waits asynchronously for a root shell from libsu and wraps it in a LibsuRootCommandSession,
 * without leaking the shell if the caller's coroutine has gone away.
 */
package com.sysano.loader.launch

import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.suspendCancellableCoroutine

internal object LibsuRootCommandSessionProvider : RootCommandSessionProvider {
    override suspend fun acquire(): RootCommandSession {
        val shell = awaitRootShell()
        return LibsuRootCommandSession(shell)
    }

    private suspend fun awaitRootShell(): Shell = suspendCancellableCoroutine { continuation ->
        Shell.getShell(Shell.EXECUTOR) { shell ->
            if (continuation.isActive) {
                // If cancellation happens after resume but before the caller gets the shell, this
                // handler closes it and ignores any close failure.
                continuation.resume(shell) { _, cancelledShell, _ ->
                    runCatching { cancelledShell.close() }
                    Unit
                }
            } else {
                // Nobody is waiting for the shell anymore, so release it.
                runCatching { shell.close() }
            }
        }
    }
}
