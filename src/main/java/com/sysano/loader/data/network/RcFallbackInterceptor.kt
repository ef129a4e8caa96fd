/*
 * Sends each request aimed at the primary origin there first, and repeats it against the fallback
 * origin if the primary call throws an IOException or returns a fallback status. Only GET and
 * HEAD, PUT to a run report, and POST to the listed auth paths are repeated. The repeated request
 * keeps the original path and query.
 */
package com.sysano.loader.data.network

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RcFallbackInterceptor(
    primaryBaseUrl: String,
    fallbackBaseUrl: String,
    allowInsecureLoopbackForTests: Boolean = false,
) : Interceptor {
    private val primary = validatedBase(primaryBaseUrl, allowInsecureLoopbackForTests)
    private val fallback = validatedBase(fallbackBaseUrl, allowInsecureLoopbackForTests)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests for other origins, other methods or other paths go straight through and are
        // never sent twice.
        if (!request.targets(primary) || !request.isSafeForFallback()) {
            return chain.proceed(request)
        }
        val fallbackRequest = request.newBuilder()
            .url(request.url.on(fallback))
            .build()
        val response = try {
            chain.proceed(request)
        } catch (error: IOException) {
            try {
                return chain.proceed(fallbackRequest)
            } catch (fallbackError: IOException) {
                // Keeps the primary failure attached, so both network errors appear in the thrown
                // exception.
                fallbackError.addSuppressed(error)
                throw fallbackError
            }
        }
        if (!response.shouldFallBack(request)) return response
        // The primary response is closed before the second call so that its connection is
        // released.
        response.close()
        return chain.proceed(fallbackRequest)
    }

    private fun Request.targets(base: HttpUrl): Boolean =
        url.scheme == base.scheme && url.host == base.host && url.port == base.port

    private fun Request.isSafeForFallback(): Boolean = when (method) {
        "GET", "HEAD" -> true
        "PUT" -> url.encodedPath.matches(RUNTIME_REPORT_PATH)
        "POST" -> url.encodedPath in AUTH_FALLBACK_PATHS
        else -> false
    }

    /**
     * A 503 always falls back. A 404 falls back only on a runtime path or on a GET or HEAD under
     * /v2/. For example, GET /v2/items moves to the fallback, but GET /v1/items returns the 404.
     */
    private fun Response.shouldFallBack(request: Request): Boolean = code in FALLBACK_STATUS_CODES ||
        (request.url.encodedPath.isRuntimePath() && code in CAPABILITY_STATUS_CODES) ||
        (request.method in setOf("GET", "HEAD") && request.url.encodedPath.startsWith("/v2/") &&
            code in CAPABILITY_STATUS_CODES)

    private fun HttpUrl.on(base: HttpUrl): HttpUrl =
        base.newBuilder().encodedPath(encodedPath).encodedQuery(encodedQuery).build()

    private companion object {
        val FALLBACK_STATUS_CODES = setOf(408, 502, 503, 504)

        val CAPABILITY_STATUS_CODES = setOf(404, 405, 501)

        val AUTH_FALLBACK_PATHS = setOf("/v1/auth/start", "/v1/auth/poll", "/v1/auth/exchange", "/v1/auth/refresh")

        // Accepts run ids of 8 to 64 characters that start with a letter or digit.
        val RUNTIME_REPORT_PATH = Regex("^/v1/runtime/runs/[A-Za-z0-9][A-Za-z0-9_-]{7,63}$")

        fun String.isRuntimePath(): Boolean =
            this == "/v1/runtime" || matches(RUNTIME_REPORT_PATH)

        fun validatedBase(value: String, allowInsecureLoopbackForTests: Boolean): HttpUrl {
            // Only scheme, host and port of this URL are used later.
            val url = value.trimEnd('/').toHttpUrl()
            val loopback = allowInsecureLoopbackForTests && url.host in setOf("127.0.0.1", "localhost", "[::1]")
            require(url.isHttps || loopback) { "SysaNo API origin must use HTTPS" }
            return url
        }
    }
}
