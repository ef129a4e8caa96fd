package com.sysano.loader.data.market

import com.topjohnwu.superuser.Shell

import kotlinx.coroutines.delay

private suspend fun MarketPackageInstaller.rootCommand(commands: Array<out String>): Shell.Result {
        val future = Shell.cmd(*commands).enqueue()
        try {
            // Poll the queued shell job without blocking the coroutine
            while (!future.isDone) {
                delay(25)
            }
            return future.get()
        } finally {
            // Runs when the coroutine is cancelled during delay, so the queued shell job is
            // cancelled too.
            if (!future.isDone) future.cancel(true)
        }
    }
