package com.sysano.loader.data

import java.util.concurrent.CancellationException

/** Like runCatching, but a cancelled coroutine stays cancelled. */
internal inline fun <T> attempt(block: () -> T): Result<T> =
    runCatching(block).onFailure { if (it is CancellationException) throw it }
