package com.sysano.loader.data.network

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Caps every response body at [maxBytes]. A declared Content-Length over the cap, or a body that
 * turns out longer while it is read, fails the read with RESPONSE_TOO_LARGE. The check happens
 * when the body is read, so the fallback interceptor never sees it as a connection failure.
 */
class ResponseSizeLimitInterceptor(private val maxBytes: Long) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body ?: return response
        return response.newBuilder().body(LimitedBody(body, maxBytes)).build()
    }

    private class LimitedBody(private val body: ResponseBody, private val maxBytes: Long) : ResponseBody() {
        private val limited: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                private var total = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    if (body.contentLength() > maxBytes) throw tooLarge()
                    val read = super.read(sink, byteCount)
                    if (read > 0) total += read
                    if (total > maxBytes) throw tooLarge()
                    return read
                }
            }.buffer()
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = limited

        override fun close() = body.close()
    }

    private companion object {
        fun tooLarge() = ApiException(502, "RESPONSE_TOO_LARGE", "API response is too large")
    }
}
