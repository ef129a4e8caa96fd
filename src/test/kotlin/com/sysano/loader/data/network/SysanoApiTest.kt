/*
 * Tests SysanoApi and its interceptors against a local MockWebServer. The cases cover the sign-in
 * and refresh flow checked by AuthServer, error bodies mapped to ApiException, the response size
 * cap and the RC fallback interceptor. Each test sets a dispatcher or queues responses before
 * server.start(). api() then points a client at the server's plain-HTTP loopback address, and it
 * can take another vault or HTTP client. Every test that starts the server has it shut down in
 * stop.
 */
package com.sysano.loader.data.network

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.auth.TokenVault
import com.sysano.loader.data.Routes
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SysanoApiTest {
    // The same settings as AppContainer.json.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        isLenient = false
    }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One server per test instance.
     */
    private val server = MockWebServer()

    // The API client as AppContainer builds it (the RC fallback needs the real hosts).
    private val client = OkHttpClient.Builder()
        .addInterceptor(ResponseSizeLimitInterceptor(8L * 1024L * 1024L))
        .build()

    private fun api(vault: TokenVault = TokenVault(context, json), http: OkHttpClient = client) =
        SysanoApi(server.url("/").toString(), http, json, vault, allowInsecureLoopbackForTests = true)

    @After
    fun stop() = server.shutdown()

    @Test
    fun authFlowStoresSessionAndRefreshesIt() = runBlocking {
        val auth = AuthServer()
        server.dispatcher = auth
        server.start()
        // Kept so the test can inspect the pending auth and the stored session.
        val vault = TokenVault(context, json)
        val api = api(vault)

        val start = api.startAuth("client-instance-01", "Test phone")
        // startAuth stores the pending state in the vault before any callback arrives.
        assertEquals(start.state, vault.readPendingAuth()?.state)
        // Telegram hands the app this link after the user approves.
        val callback = Uri.parse("sysano://auth?state=${start.state}&code=${auth.issuedCode}")
        // A state of 40 "x" characters is not the one startAuth stored, so the callback is
        // rejected.
        assertFalse(api.canCompleteAuth(Uri.parse("sysano://auth?state=${"x".repeat(40)}&code=${auth.issuedCode}")))
        assertTrue(api.canCompleteAuth(callback))
        // The exchange is generation 1, so the session gets refresh-1 and the profile prf_alpha,
        // and the pending auth is cleared.
        assertEquals("refresh-1", api.completeAuth(callback).refreshToken)
        assertNull(vault.readPendingAuth())
        assertEquals("refresh-1", vault.readSession()?.refreshToken)
        assertEquals("prf_alpha", api.currentProfileId())

        // After a restart only the stored session is left: the first authorized call refreshes it.
        val me = api(TokenVault(context, json)).getMe()
        assertEquals("prf_alpha", me.profile.id)
        assertEquals("refresh-2", vault.readSession()?.refreshToken)
        assertEquals("prf_alpha", vault.readSession()?.profileId)
        // The exact list shows each step ran once and in this order, with no extra call such as a
        // second refresh.
        assertEquals(
            listOf("/v1/auth/start", "/v1/auth/exchange", "/v1/auth/refresh", "/v1/me"),
            auth.paths,
        )
    }

    @Test
    fun errorEnvelopeBecomesApiException() = runBlocking {
        // The three queued responses are taken in order by the three getListing calls below.
        server.enqueue(MockResponse().setResponseCode(422).setBody(envelope("privacy.fields[0]")))
        server.enqueue(MockResponse().setResponseCode(422).setBody(envelope("privacy fields")))
        server.enqueue(MockResponse().setResponseCode(503).setBody("<html>down</html>"))
        server.start()
        val api = api()

        val validation = apiError { api.getListing("listing-1") }
        assertEquals(422, validation.status)
        assertEquals("VALIDATION_FAILED", validation.code)
        assertEquals("Listing is invalid", validation.message)
        assertEquals("req-42", validation.requestId)
        assertEquals("privacy.fields[0]", validation.validationPath)
        assertEquals("Must be public", validation.validationMessage)

        // An issue whose path isn't a plain field path is dropped, the rest of the envelope stays.
        val unsafe = apiError { api.getListing("listing-1") }
        assertEquals("VALIDATION_FAILED", unsafe.code)
        assertNull(unsafe.validationPath)
        assertNull(unsafe.validationMessage)

        // A body that isn't an envelope still gives the status.
        val plain = apiError { api.getListing("listing-1") }
        assertEquals(503, plain.status)
        // When no envelope can be parsed, the code falls back to REQUEST_FAILED and the message
        // names the status.
        assertEquals("REQUEST_FAILED", plain.code)
        assertEquals("API request failed (503)", plain.message)
    }

    @Test
    fun responseOverTheSizeCapIsRefused() = runBlocking {
        // The pad alone is 2,000 characters, well over the 1,024-byte cap set below.
        val body = """{"items":[],"generatedAt":"2026-01-01T00:00:00Z","pad":"${"x".repeat(2_000)}"}"""
        server.enqueue(MockResponse().setBody(body))
        // Sent in 256-byte chunks without Content-Length, so the cap can only apply while the body
        // is read.
        server.enqueue(MockResponse().setChunkedBody(body, 256))
        server.enqueue(MockResponse().setBody("""{"items":[],"generatedAt":"2026-01-01T00:00:00Z"}"""))
        server.start()
        val api = api(http = OkHttpClient.Builder().addInterceptor(ResponseSizeLimitInterceptor(1_024)).build())

        // Once with a declared length, once chunked without one.
        assertEquals("RESPONSE_TOO_LARGE", apiError { api.listListings() }.code)
        assertEquals("RESPONSE_TOO_LARGE", apiError { api.listListings() }.code)
        // A small body after the two refusals still parses, so a refusal does not stop later calls
        // from working.
        assertTrue(api.listListings().items.isEmpty())
    }

    @Test
    fun aFallbackStatusIsSentOnceToTheFallbackOrigin() {
        server.enqueue(MockResponse().setResponseCode(503))
        server.start()
        // The fallback server answers from Routes set offline.
        val fallback = MockWebServer().apply { dispatcher = Routes().apply { online = false } }
        fallback.start()
        // Connection retries are off, so OkHttp doesn't resend the request itself and any second
        // request would have to come from the interceptor.
        val http = OkHttpClient.Builder().retryOnConnectionFailure(false)
            .addInterceptor(RcFallbackInterceptor(server.url("/").toString(), fallback.url("/").toString(), allowInsecureLoopbackForTests = true))
            .build()
        val start = Request.Builder().url(server.url("/v1/auth/start")).post("{}".toRequestBody()).build()

        assertThrows(IOException::class.java) { http.newCall(start).execute() }
        // The 503 from the RC origin sent the request to the fallback exactly once; the
        // IOException that follows was not retried.
        assertEquals(1, fallback.requestCount)
        fallback.shutdown()
    }

    /**
     * Returns the ApiException that call throws. If call returns normally, fail throws. JUnit's
     * fail is not typed as Nothing, so the last throw is there for the compiler.
     */
    private suspend fun apiError(call: suspend () -> Unit): ApiException {
        try {
            call()
        } catch (error: ApiException) {
            return error
        }
        fail("ApiException expected")
        throw AssertionError()
    }

    /**
     * The given path goes into the single validation issue; the other fields stay the same.
     */
    private fun envelope(path: String) =
        """{"error":{"code":"VALIDATION_FAILED","message":"Listing is invalid","requestId":"req-42",""" +
            """"details":{"issues":[{"path":"$path","code":"invalid","message":"Must be public"}]}}}"""

    /** Checks each auth request as the API would: PKCE, state, one-time code, refresh rotation. */
    private inner class AuthServer : Dispatcher() {
        /**
         * Every request path, in arrival order, for the sequence check.
         */
        val paths = mutableListOf<String>()
        /**
         * Public so the test can build the callback link; the state stays private, and the client
         * learns it from the start response.
         */
        val issuedCode = randomToken()
        private val state = randomToken()
        /**
         * Stored at start and compared at exchange with the SHA-256 of the verifier.
         */
        private var challenge = ""
        private var accessToken = ""
        private var refreshToken = ""
        /**
         * Counts token issues; each one names its tokens access-N and refresh-N and replaces the
         * ones before, so only the latest refresh token is accepted.
         */
        private var generation = 0

        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl!!.encodedPath
            paths += path
            // An empty body becomes null, as on GET /v1/me; the POST routes require a body through
            // !!.
            val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { json.parseToJsonElement(it).jsonObject }
            return when (path) {
                "/v1/auth/start" -> {
                    // Start is accepted only with the S256 method and the expected client instance
                    // id.
                    check(body!!.text("codeChallengeMethod") == "S256" && body.text("clientInstanceId") == "client-instance-01")
                    challenge = body.text("codeChallenge")
                    ok(
                        """{"state":"$state","method":"protocol","telegramUrl":"https://t.me/SysanoAuthBot?start=auth_$state",""" +
                            """"miniAppUrl":"https://t.me/SysanoAuthBot/app","expiresAt":"${Instant.now().plusSeconds(600)}"}""",
                    )
                }
                "/v1/auth/exchange" -> {
                    // The exchange needs the issued state and code, and the base64url SHA-256 of
                    // the verifier must equal the stored challenge.
                    val verified = body!!.text("state") == state && body.text("code") == issuedCode &&
                        sha256Url(body.text("codeVerifier")) == challenge
                    if (verified) tokens() else denied()
                }
                "/v1/auth/refresh" ->
                    if (body!!.text("refreshToken") == refreshToken && body.text("rotationId").isNotEmpty()) tokens() else denied()
                "/v1/me" ->
                    if (request.getHeader("Authorization") == "Bearer $accessToken") {
                        ok("""{"profile":{"id":"prf_alpha","displayName":"Alpha"},"settings":{}}""")
                    } else {
                        denied()
                    }
                else -> MockResponse().setResponseCode(404)
            }
        }

        private fun tokens(): MockResponse {
            generation += 1
            accessToken = "access-$generation"
            refreshToken = "refresh-$generation"
            // The refresh response leaves the profile out; the client keeps the stored one.
            val profile = if (generation == 1) ""","profileId":"prf_alpha"""" else ""
            return ok(
                """{"accessToken":"$accessToken","accessTokenExpiresAt":"${Instant.now().plusSeconds(900)}",""" +
                    """"refreshToken":"$refreshToken","refreshTokenExpiresAt":"${Instant.now().plusSeconds(86_400)}"$profile}""",
            )
        }

        private fun denied() = MockResponse().setResponseCode(401)
            .setBody("""{"error":{"code":"AUTH_INVALID","message":"Denied"}}""")

        private fun ok(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content
    }

    /**
     * 32 random bytes give 43 base64url characters without padding.
     */
    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    /**
     * The S256 form of a PKCE challenge: SHA-256 of the UTF-8 bytes, base64url encoded without
     * padding.
     */
    private fun sha256Url(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()))
}
