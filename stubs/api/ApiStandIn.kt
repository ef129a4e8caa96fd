/*
 * Stand-in for the app's HTTP API server (https://api-rc.example, fallback
 * https://api-fallback.example) and for the GitHub release host (https://github.com) that serves
 * Market package files. Not the real server: a small in-memory server for exactly the endpoints
 * the app calls (data/network: SysanoApi, PublicMarketApi, ProtectedBetaReleaseTransport), seeded
 * from stubs/api/seed.json.
 *
 * Tests start it in-process: `val api = ApiStandIn().start()` … `api.stop()`.
 * - HTTPS on port 443 of a loopback address chosen per run (127.x.y.z). When the JVM runs with
 *   -Djdk.net.hosts.file=<file>, start() writes that file so the app's host names lead here;
 *   the certificate (stubs/api/tls/server.p12) is trusted through
 *   -Djavax.net.ssl.trustStore=stubs/api/tls/trust.p12. Set -Dsun.net.inetaddr.ttl=0 so a
 *   restart on another address is seen at once.
 * - Plain HTTP on 127.0.0.1 (ephemeral port, [httpBaseUrl]) for tests that build SysanoApi
 *   with allowInsecureLoopbackForTests.
 * - Admin calls standing in for the Telegram bot and for a private-share owner: [approveSignIn],
 *   [createPrivateShare], [setRole]. Packages are signed with the stand-in's own Ed25519 key
 *   ([signingPublicKey], [signingKeyId]); the app's pinned keys don't accept it.
 */
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Issue(val path: String, val code: String, val message: String)

/** Validation problems gathered while reading one request. */
class Issues {
    val list = mutableListOf<Issue>()
    fun add(path: String, code: String, message: String) { list += Issue(path, code, message) }
    fun any() = list.isNotEmpty()
    fun throwIfAny() {
        if (list.isNotEmpty()) throw ApiError(400, "VALIDATION_ERROR", "Request failed validation: ${list.first().path}", list)
    }
}

/** An answer in the API's error envelope: {"error":{code,message,requestId,details:{issues}}}. */
class ApiError(val status: Int, val code: String, message: String, val issues: List<Issue> = emptyList()) : RuntimeException(message)

class Query(val values: Map<String, List<String>>) {
    fun one(name: String): String? = values[name]?.lastOrNull()

    companion object {
        fun parse(raw: String?): Query = Query(
            raw.orEmpty().split('&').filter(String::isNotEmpty).map { pair ->
                val name = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
                name to URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
            }.groupBy({ it.first }, { it.second }),
        )
    }
}

private class Reply(val status: Int, val body: ByteArray?, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

class ApiStandIn(
    private val directory: File = File(System.getProperty("stubapi.dir", "stubs/api")),
    private val https: Boolean = System.getProperty("jdk.net.hosts.file") != null,
) {
    val store = StandInStore(File(directory, "seed.json").readText())
    private val releases = StandInReleases(store, store.now)
    private val requests = AtomicLong()
    private var executor: ExecutorService? = null
    private var httpServer: HttpServer? = null
    private var httpsServer: HttpsServer? = null

    /** The loopback address the HTTPS side listens on (port 443), once started with HTTPS. */
    var address: String? = null
        private set
    val httpBaseUrl: String get() = "http://127.0.0.1:${checkNotNull(httpServer) { "not started" }.address.port}"
    val signingPublicKey: String get() = store.publicKey
    val signingKeyId: String get() = store.keyId

    fun start(): ApiStandIn = apply {
        executor = Executors.newCachedThreadPool { task -> Thread(task, "api-stand-in").apply { isDaemon = true } }
        httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also(::serve)
        if (https) startHttps()
    }

    fun stop() {
        httpServer?.stop(0)
        httpsServer?.stop(0)
        executor?.shutdownNow()
        httpServer = null; httpsServer = null; executor = null
    }

    /** Stands in for the Telegram bot: Telegram user [telegramId] confirms [state]; returns the sysano://auth link. */
    fun approveSignIn(state: String, telegramId: Long = 777_000_001L, displayName: String = "Tester"): String =
        store.approve(state, telegramId, displayName)

    fun createPrivateShare(packageJson: String): PrivateShareLink = store.createShare(packageJson)

    fun setRole(userId: String, role: String, betaEligible: Boolean = false) = store.setRole(userId, role, betaEligible)

    /** The play-time runs that account [userId] has reported, as the API keeps them. */
    fun runs(userId: String): List<RuntimeRun> = store.runs(userId)

    private fun startHttps() {
        val password = "stubapi".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(directory, "tls/server.p12").inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        // Reuse this JVM's address while it is free, so cached lookups stay right; else pick another.
        val candidates = listOfNotNull(System.getProperty("stubapi.address")) +
            List(8) { "127.${(1..254).random()}.${(0..255).random()}.${(1..254).random()}" }
        for (candidate in candidates) {
            val server = try {
                HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(candidate.split('.').map { it.toInt().toByte() }.toByteArray()), 443), 0)
            } catch (busy: BindException) {
                continue
            }
            server.httpsConfigurator = HttpsConfigurator(tls)
            serve(server)
            httpsServer = server
            address = candidate
            System.setProperty("stubapi.address", candidate)
            writeHosts(candidate)
            return
        }
        throw BindException("No free loopback address for port 443")
    }

    private fun writeHosts(ip: String) {
        val target = File(System.getProperty("jdk.net.hosts.file") ?: return)
        target.parentFile?.mkdirs()
        val temporary = File(target.path + ".tmp")
        temporary.writeText("127.0.0.1 localhost\n$ip ${HOSTS.joinToString(" ")}\n")
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun serve(server: HttpServer) {
        server.executor = executor
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val requestId = "req_${requests.incrementAndGet()}"
        val reply = try {
            route(exchange)
        } catch (error: ApiError) {
            errorReply(error, requestId)
        } catch (error: Exception) {
            errorReply(ApiError(500, "INTERNAL_ERROR", error.toString().take(160)), requestId)
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.responseHeaders.set("X-Request-Id", requestId)
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        }
    }

    private fun errorReply(error: ApiError, requestId: String) = Reply(error.status, buildJsonObject {
        put("error", buildJsonObject {
            put("code", error.code)
            put("message", error.message)
            put("requestId", requestId)
            if (error.issues.isNotEmpty()) put("details", buildJsonObject {
                put("issues", JsonArray(error.issues.map { issue ->
                    buildJsonObject { put("path", issue.path); put("code", issue.code); put("message", issue.message) }
                }))
            })
        })
    }.toString().encodeToByteArray())

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = Query.parse(exchange.requestURI.rawQuery)
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        val idempotencyKey = exchange.requestHeaders.getFirst("Idempotency-Key")
        val s = path.split('/').drop(1)
        fun body(): JsonObject {
            val bytes = exchange.requestBody.readNBytes(MAX_BODY + 1)
            if (bytes.size > MAX_BODY) throw ApiError(413, "PAYLOAD_TOO_LARGE", "Request body is too large")
            return runCatching { Json.parseToJsonElement(bytes.decodeToString()) as JsonObject }.getOrNull()
                ?: throw ApiError(400, "INVALID_JSON", "Request body must be a JSON object")
        }
        fun user() = store.userFor(authorization)
        fun ok(value: JsonElement) = Reply(200, value.toString().encodeToByteArray())
        fun id(value: String) = value.takeIf(PACKAGE_ID::matches) ?: throw ApiError(404, "NOT_FOUND", "Not found")
        return when {
            // GitHub-style release files: /{owner}/{repo}/releases/download/{tag}/{file}
            method == "GET" && s.size == 6 && s[2] == "releases" && s[3] == "download" ->
                store.file(path)?.let { (type, bytes) -> Reply(200, bytes, type) } ?: Reply(404, "Not Found".encodeToByteArray(), "text/plain")
            method == "POST" && path == "/v1/auth/start" -> ok(store.startAuth(body()))
            method == "POST" && path == "/v1/auth/poll" -> ok(store.pollAuth(body()))
            method == "POST" && path == "/v1/auth/exchange" -> ok(store.exchange(body()))
            method == "POST" && path == "/v1/auth/refresh" -> ok(store.refresh(body()))
            method == "POST" && path == "/v1/logout" -> user().let { store.logout(it, authorization); Reply(204, null) }
            method == "GET" && path == "/v1/listings" -> ok(store.listingsV1(query))
            method == "GET" && path == "/v2/listings" -> ok(store.listingsV2(query))
            method == "GET" && path == "/v2/listings/facets" -> ok(store.facetsV2(query))
            method == "GET" && path == "/v2/listings/suggestions" -> ok(store.suggestions(query))
            method == "GET" && s.size == 3 && s[0] == "v1" && s[1] == "listings" -> {
                // With a bearer token the caller must be signed in; the public read counts a view.
                if (authorization != null) user()
                ok(store.detail(id(s[2]), countView = authorization == null))
            }
            method == "PATCH" && s.size == 3 && s[0] == "v1" && s[1] == "listings" -> ok(store.edit(user(), id(s[2]), body()))
            method == "GET" && s.size == 4 && s[0] == "v1" && s[1] == "listings" && s[3] == "composition" -> ok(store.composition(id(s[2])))
            method == "GET" && s.size == 4 && s[0] == "v1" && s[1] == "listings" && s[3] == "interactions" -> ok(store.interactions(user(), id(s[2])))
            method == "POST" && path == "/v1/like" -> ok(store.like(user(), body()))
            method == "POST" && path == "/v1/save" -> ok(store.save(user(), body()))
            method == "GET" && path == "/v1/library" -> ok(store.libraryV1(user()))
            method == "POST" && path == "/v1/library" -> ok(store.updateLibrary(user(), body()))
            method == "GET" && path == "/v2/library" -> ok(store.libraryV2(user(), query))
            method == "POST" && path == "/v1/apply" -> ok(store.recordApplication(user(), body()))
            method == "GET" && path == "/v1/me" -> ok(store.me(user()))
            method == "PATCH" && path == "/v1/me" -> ok(store.updateMe(user(), body()))
            method == "GET" && path == "/v1/profiles" -> ok(store.searchProfiles(query))
            method == "GET" && s.size == 3 && s[0] in setOf("v1", "v2") && s[1] == "profiles" -> ok(store.publicProfile(id(s[2])))
            method == "GET" && path == "/v1/runtime" -> ok(store.runtimeSummary(user()))
            method == "PUT" && s.size == 4 && path.startsWith("/v1/runtime/runs/") ->
                ok(store.reportRun(user(), s[3].takeIf(RUN_ID::matches) ?: throw ApiError(404, "NOT_FOUND", "Not found"), body()))
            method == "POST" && path == "/v1/publish" -> ok(store.publish(user(), body(), idempotencyKey))
            method == "POST" && s.size == 4 && s[0] == "v2" && s[1] == "shares" && s[3] == "exchange" -> ok(store.exchangeShare(s[2], body(), idempotencyKey))
            method == "POST" && s.size == 5 && path.startsWith("/v2/shares/receipts/") && s[4] == "redeem" ->
                store.redeem(s[3], idempotencyKey).let { (bytes, type, headers) -> Reply(200, bytes, type, headers) }
            method == "GET" && path == "/v1/releases/current" -> ok(releases.stable())
            method == "GET" && path == "/v2/releases/current" -> ok(releases.beta(user(), query.one("channel")))
            method == "POST" && s.size == 5 && path.startsWith("/v2/releases/assets/") && s[4] == "receipt" -> ok(releases.receipt(user(), s[3]))
            method == "GET" && s.size == 4 && path.startsWith("/v2/releases/download/") ->
                Reply(200, releases.download(s[3], authorization), "application/octet-stream")
            else -> throw ApiError(404, "ROUTE_NOT_FOUND", "No route for $method $path")
        }
    }

    companion object {
        /** The host names the app uses that lead to this stand-in. */
        val HOSTS = listOf("api-rc.example", "api-fallback.example", "api.share.example", "github.com")
        const val MAX_BODY = 40 * 1024 * 1024
        private val RUN_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,63}$")

        /**
         * Runs the stand-in until the process ends. Lines on standard input are admin calls:
         * `approve <state> [telegramId]` prints the sysano://auth link, `share <package.json>`
         * prints the share id and secret.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val api = ApiStandIn().start()
            println("API stand-in: ${api.httpBaseUrl}" + (api.address?.let { ", https://${HOSTS.first()} -> $it:443" } ?: ""))
            generateSequence(::readLine).forEach { line ->
                val words = line.trim().split(Regex("\\s+"))
                runCatching {
                    when (words.firstOrNull()) {
                        "approve" -> println(api.approveSignIn(words[1], words.getOrNull(2)?.toLong() ?: 777_000_001L))
                        "share" -> api.createPrivateShare(File(words[1]).readText()).let { println("${it.shareId} ${it.secret}") }
                        else -> println("commands: approve <state> [telegramId] | share <package.json>")
                    }
                }.onFailure { println("error: ${it.message}") }
            }
            Thread.currentThread().join()
        }
    }
}
