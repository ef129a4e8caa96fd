package com.sysano.loader.ui

import com.sysano.loader.data.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal val DEEP_LINK_DETAIL_RETRY_DELAYS_MILLIS = listOf(650L, 1100L, 1650L, 2200L)

/**
 * Retries the request after each delay in [retryDelaysMillis], but only for propagation-like failures;
 * any other failure, or one after the delays run out, is rethrown.
 */
internal suspend fun <T> loadDeepLinkDetailWithRetry(
    retryDelaysMillis: List<Long> = DEEP_LINK_DETAIL_RETRY_DELAYS_MILLIS,
    request: suspend () -> T
): T {
    var failureIndex = 0
    while (true) {
        try {
            return request()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            // Four delays allow at most five attempts, waiting 5600 ms in total.
            val delayMillis = retryDelaysMillis.getOrNull(failureIndex) ?: throw failure
            if (!failure.isDeepLinkPropagationFailure()) throw failure
            failureIndex += 1
            delay(delayMillis)
        }
    }
}

/**
 * Only API 404, 409 and 5xx responses qualify for retry.
 */
internal fun Throwable.isDeepLinkPropagationFailure(): Boolean =
    this is ApiException && (status == 404 || status == 409 || status >= 500)
