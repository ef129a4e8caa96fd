/*
 * Talks to a beta-channel release API over HTTP. It fetches the current entitled release manifest,
 * asks for a short-lived download receipt, and then runs the download that the receipt authorizes.
 * All three calls use a copy of the injected OkHttp client that does not follow redirects or
 * retry, and any response whose final URL differs from the requested one is rejected. The JSON
 * calls share executeJson, which caps the body size, parses it to a JsonObject and hands it to a
 * per-call decoder. Callers go current, then issueReceipt for an asset's receipt path, then
 * consume with the receipt's downloadPath and token.
 */
package com.sysano.loader.data.network

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class ProtectedBetaReleaseTransport(
    private val base: HttpUrl,
    private val json: Json,
    client: OkHttpClient,
) {
    /**
     * newBuilder copies the injected client's configuration, so removing those two interceptor
     * types changes only this transport's client.
     */
    private val client = client.newBuilder()
        .apply {
            interceptors().removeAll { it is RcFallbackInterceptor || it is ResponseSizeLimitInterceptor }
            retryOnConnectionFailure(false)
            followRedirects(false)
            followSslRedirects(false)
        }
        .build()

    /**
     * Builds /v2/releases/current?channel=beta on base, replacing any path and query that base
     * carries. The decoded manifest is returned together with the raw JSON object.
     */
    suspend fun current(accessToken: String): EntitledReleaseDocument = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(
                base.newBuilder()
                    .encodedPath("/v2/releases/current")
                    .query(null)
                    .addQueryParameter("channel", "beta")
                    .build(),
            )
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        executeJson(request) { raw ->
            val manifest = try {
                json.decodeFromJsonElement(EntitledReleaseManifestV1.serializer(), raw)
            } catch (cause: Throwable) {
                // Any decoding failure becomes a 502 INVALID_RESPONSE, so callers see one error
                // type.
                throw invalidResponse("Beta release API returned invalid data")
            }
            EntitledReleaseDocument(manifest, raw)
        }
    }

    suspend fun issueReceipt(receiptPath: String, accessToken: String): BetaDownloadReceiptV1 = withContext(Dispatchers.IO) {
        // An accepted path looks like /v2/releases/assets/abc/receipt, with an id of 3–64
        // characters from [A-Za-z0-9_-]. The request is a POST with an empty body and no media
        // type.
        require(BETA_RECEIPT_PATH.matches(receiptPath)) { "Invalid Beta receipt path" }
        val request = Request.Builder()
            .url(resolve(receiptPath))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $accessToken")
            .post(ByteArray(0).toRequestBody(null))
            .build()
        executeJson(request) { raw ->
            if (raw.keys != BETA_RECEIPT_KEYS) throw invalidResponse("Beta receipt API returned invalid data")
            val receipt = try {
                json.decodeFromJsonElement(BetaDownloadReceiptV1.serializer(), raw)
            } catch (cause: Throwable) {
                throw invalidResponse("Beta receipt API returned invalid data")
            }
            receipt.validateReceipt()
            receipt
        }
    }

    suspend fun <T> consume(downloadPath: String, receipt: String, consume: (Response) -> T): T = withContext(Dispatchers.IO) {
        require(BETA_DOWNLOAD_PATH.matches(downloadPath)) { "Invalid Beta download path" }
        require(BETA_RECEIPT_TOKEN.matches(receipt)) { "Invalid Beta download receipt" }
        // Ties the path to the receipt id. The token "abcdefgh.<secret>" only fits
        // "/v2/releases/download/abcdefgh". The receipt, not the access token, is sent as the
        // bearer.
        require(downloadPath == "/v2/releases/download/${receipt.substringBefore('.')}") { "Beta receipt path mismatch" }
        val expected = resolve(downloadPath)
        val request = Request.Builder()
            .url(expected)
            .header("Accept", "application/octet-stream")
            .header("Authorization", "Bearer $receipt")
            .get()
            .build()
        // The response closes when use returns, so consume must finish reading the body inside its
        // callback.
        client.newCall(request).execute().use { response ->
            if (response.isRedirect || response.request.url != expected) {
                throw ApiException(502, "BETA_REDIRECT_FORBIDDEN", "Beta download redirect was rejected")
            }
            if (response.isSuccessful) return@use consume(response)
            throw response.apiError("Beta download failed")
        }
    }

    private fun <T> executeJson(request: Request, decode: (JsonObject) -> T): T = client.newCall(request).execute().use { response ->
        if (response.isRedirect || response.request.url != request.url) {
            throw ApiException(502, "BETA_REDIRECT_FORBIDDEN", "Beta release redirect was rejected")
        }
        if (!response.isSuccessful) throw response.apiError("Beta release request failed")
        // The body is read only on success, under the 512 KiB cap.
        val text = response.readBoundedText(MAX_BETA_JSON_BYTES)
        val raw = runCatching {
            json.parseToJsonElement(text) as? JsonObject
        }.getOrNull() ?: throw invalidResponse("Beta release API returned invalid data")
        decode(raw)
    }

    private fun Response.apiError(fallback: String): ApiException {
        // A malformed or oversized error body is swallowed by runCatching. The error then falls
        // back to REQUEST_FAILED and a message such as "Beta release request failed (500)".
        val envelope = runCatching {
            json.decodeFromString(ErrorEnvelope.serializer(), readBoundedText(MAX_ERROR_JSON_BYTES))
        }.getOrNull()
        return ApiException(
            status = code,
            code = envelope?.error?.code ?: "REQUEST_FAILED",
            message = envelope?.error?.message ?: "$fallback ($code)",
            requestId = envelope?.error?.requestId,
        )
    }

    private fun Response.readBoundedText(maximumBytes: Long): String {
        // A missing body yields an empty string, which then fails JSON parsing or error decoding.
        val body = body ?: return ""
        // An unknown length (-1) passes this check and is caught by the buffered check below.
        if (body.contentLength() > maximumBytes) {
            throw ApiException(502, "RESPONSE_TOO_LARGE", "Beta release response is too large")
        }
        // Buffer one byte past the limit so oversized bodies are caught even without a Content-Length.
        val source = body.source()
        source.request(maximumBytes + 1)
        if (source.buffer.size > maximumBytes) {
            throw ApiException(502, "RESPONSE_TOO_LARGE", "Beta release response is too large")
        }
        return source.buffer.readUtf8()
    }

    private fun BetaDownloadReceiptV1.validateReceipt() {
        val now = Instant.now()
        val expiry = runCatching { Instant.parse(expiresAt) }.getOrNull()
        // A token without a dot gives an empty id, so the downloadPath comparison fails.
        val receiptId = receipt.substringBefore('.', missingDelimiterValue = "")
        val valid = schemaVersion == 1
            && BETA_RECEIPT_TOKEN.matches(receipt)
            && BETA_DOWNLOAD_PATH.matches(downloadPath)
            && downloadPath == "/v2/releases/download/$receiptId"
        if (!valid || expiry == null) throw invalidResponse("Beta receipt API returned invalid data")
        // Expiry must lie strictly between now−15s and now+90s. A receipt expiring 100 seconds
        // ahead or 20 seconds ago is rejected.
        if (!expiry.isAfter(now.minusSeconds(RECEIPT_CLOCK_SKEW_SECONDS)) || !expiry.isBefore(now.plusSeconds(MAX_BETA_RECEIPT_TTL_SECONDS))) {
            throw invalidResponse("Beta receipt API returned invalid expiry")
        }
    }

    private fun resolve(path: String): HttpUrl {
        require(path.startsWith('/'))
        // Resolves against the root of base's origin, so base's own path and query never leak into
        // the result. A null from resolve turns into an IllegalStateException.
        return checkNotNull(base.newBuilder().encodedPath("/").encodedQuery(null).build().resolve(path)) { "Invalid API path" }
    }

    private fun invalidResponse(message: String) = ApiException(502, "INVALID_RESPONSE", message)

    private companion object {
        // Success bodies are capped at 512 KiB and error bodies at 64 KiB.
        const val MAX_BETA_JSON_BYTES = 512L * 1024L
        const val MAX_ERROR_JSON_BYTES = 64L * 1024L
        const val MAX_BETA_RECEIPT_TTL_SECONDS = 90L
        const val RECEIPT_CLOCK_SKEW_SECONDS = 15L
        val BETA_RECEIPT_PATH = Regex("""^/v2/releases/assets/[A-Za-z0-9_-]{3,64}/receipt$""")
        val BETA_DOWNLOAD_PATH = Regex("""^/v2/releases/download/[A-Za-z0-9_-]{8,64}$""")
        val BETA_RECEIPT_TOKEN = Regex("""^[A-Za-z0-9_-]{8,64}\.[A-Za-z0-9_-]{32,96}$""")
        val BETA_RECEIPT_KEYS = setOf("schemaVersion", "receipt", "expiresAt", "downloadPath")
    }
}
