package com.sysano.loader.data

import android.app.Application
import android.net.Uri
import androidx.room.Room
import com.sysano.loader.data.auth.StoredSession
import com.sysano.loader.data.auth.TokenVault
import com.sysano.loader.data.cache.MIGRATION_1_2
import com.sysano.loader.data.cache.MIGRATION_2_3
import com.sysano.loader.data.cache.SysanoDatabase
import com.sysano.loader.data.network.PublicMarketApi
import com.sysano.loader.data.network.SysanoApi
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.api.ApiStandIn

/**
 * The app's clients, Json and Room cache as AppContainer joins them, pointed at a loopback server:
 * the API stand-in (signed in through its sign-in flow), or a MockWebServer for answers the
 * stand-in doesn't give (a server without v2 routes), with a stored session it refreshes.
 */
internal class TestBackend(
    private val context: Application,
    baseUrl: String,
    signedInAs: String? = null,
    private val server: MockWebServer? = null,
) : AutoCloseable {
    constructor(context: Application, routes: Routes) : this(context, MockWebServer().apply { dispatcher = routes })
    private constructor(context: Application, server: MockWebServer) : this(context, server.url("/").toString(), "prf_alpha", server)

    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        isLenient = false
    }
    val database: SysanoDatabase = Room.databaseBuilder(context, SysanoDatabase::class.java, "sysano-public-cache.db")
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .build()
    private val vault = TokenVault(context, json).apply {
        clearSession()
        signedInAs?.let { saveSession(StoredSession("refresh-token-1", "2099-01-01T00:00:00Z", it)) }
    }
    val api = SysanoApi(baseUrl, OkHttpClient(), json, vault, allowInsecureLoopbackForTests = true)
    val publicApi: PublicMarketApi = Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(OkHttpClient())
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PublicMarketApi::class.java)

    /** Signs in as the seed user with this Telegram id, the way the app does after the bot's link. */
    suspend fun signIn(standIn: ApiStandIn, telegramId: Long) {
        val start = api.startAuth("client-instance-01", "Test phone")
        api.completeAuth(Uri.parse(standIn.approveSignIn(start.state, telegramId)))
    }

    /** Closes the cache and deletes its file, so the next test starts without it, and stops the MockWebServer. */
    override fun close() {
        database.close()
        context.deleteDatabase("sysano-public-cache.db")
        server?.shutdown()
    }
}

internal fun jsonResponse(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** The answer to the session refresh that SysanoApi makes before its first authorized call. */
internal fun refreshed(profileId: String = "prf_alpha"): MockResponse = jsonResponse(
    """{"accessToken":"access-1","accessTokenExpiresAt":"2099-01-01T00:00:00Z","refreshToken":"refresh-token-2",""" +
        """"refreshTokenExpiresAt":"2099-01-01T00:00:00Z","profileId":"$profileId"}""",
)

internal fun listingJson(id: String, title: String = "Listing $id", updatedAt: String = "2026-01-01T00:00:00Z", tags: List<String> = emptyList()): String =
    """{"schemaVersion":1,"id":"$id","version":2,"type":"skin","title":"$title","description":"About $title",""" +
        """"author":{"id":"prf_alpha","displayName":"Alpha"},"tags":[${tags.joinToString(",") { "\"$it\"" }}],""" +
        """"publishedAt":"2026-01-01T00:00:00Z","updatedAt":"$updatedAt"}"""

/** Answers "METHOD /path" routes; anything unrouted is a failure the test sees, and offline drops every connection. */
internal class Routes : Dispatcher() {
    var online = true
    val hits = mutableListOf<String>()
    private val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>("POST /v1/auth/refresh" to { refreshed() })

    operator fun set(route: String, answer: (RecordedRequest) -> MockResponse) {
        routes[route] = answer
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (!online) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val route = "${request.method} ${request.requestUrl!!.encodedPath}"
        hits += route
        return routes[route]?.invoke(request) ?: MockResponse().setResponseCode(599).setBody(route)
    }
}
