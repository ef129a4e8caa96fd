package com.sysano.loader.data.config

import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.delay

// Polls the queued root shell job until it completes; cancels it if the coroutine is aborted.
internal suspend fun runRootCommand(command: Array<String>): Shell.Result {
    val job = Shell.cmd(*command).enqueue()
    return try {
        while (!job.isDone()) {
            // Checks every 25 ms; delay suspends here, so cancelling the coroutine ends the wait.
            delay(25)
        }
        job.get()
    } finally {
        // Only a job still running, because the wait was interrupted, needs cancelling here.
        if (!job.isDone()) {
            job.cancel(true)
        }
    }
}
