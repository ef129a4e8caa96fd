/*
 * Stand-in for the overlay process that SysanoLaunchService starts with `--bridge-port N
 * --bridge-key K`: it listens on IPv4 loopback and answers BridgeProtocolV1 as
 * com.sysano.loader.bridge.BridgeClient speaks it (one newline-framed JSON request per connection,
 * canonical JSON signed with HMAC-SHA256 under the launch key both ways, a 300 s clock window, a
 * nonce used once). The commands (status, list, export, import, preflight, apply) do their work on
 * files under the bridge folder (OverlayLibrary). Tests: `OverlayStub.start(key, root)`, then
 * `port`, and `close()`. As a process: `main` with --bridge-port, --bridge-key and optionally
 * --bridge-root (default /data/local/tmp/sysano-bridge).
 */
package stubs.overlay

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

class OverlayStub private constructor(
    private val server: ServerSocket,
    keyHex: String,
    val root: File,
) : AutoCloseable {
    private val key = keyHex.also { require(LOWER_SHA256.matches(it)) { "Bridge key must be 64 lowercase hex digits" } }
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private val library = OverlayLibrary(root)
    private val seenNonces = ConcurrentHashMap<String, Long>()
    private val lock = Any()

    val port: Int get() = server.localPort

    init {
        Thread({ acceptLoop() }, "overlay-stub-$port").apply { isDaemon = true }.start()
    }

    override fun close() {
        server.close()
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (closed: SocketException) {
                return
            }
            Thread({ socket.use(::serve) }, "overlay-stub-conn").apply { isDaemon = true }.start()
        }
    }

    private fun serve(socket: Socket) {
        socket.soTimeout = 10_000
        val line = runCatching { readFrame(socket) }.getOrNull() ?: return
        val request = runCatching { Json.parseToJsonElement(line) as? JsonObject }.getOrNull() ?: return
        // Without a usable request id no answer can be matched to the request, so the line is dropped.
        val requestId = (request["requestId"] as? JsonPrimitive)?.contentOrNull
            ?.takeIf { REQUEST_ID.matches(it) } ?: return
        val reply = try {
            val (command, payload) = verify(request)
            val result = synchronized(lock) { library.handle(command, payload) }
            reply(requestId, true, "ok", "", result)
        } catch (refused: BridgeRefusal) {
            reply(requestId, false, refused.code, refused.message.orEmpty(), JsonObject(emptyMap()))
        }
        socket.getOutputStream().apply {
            write((reply + "\n").encodeToByteArray())
            flush()
        }
    }

    private fun verify(request: JsonObject): Pair<String, JsonObject> {
        if (request.keys != REQUEST_KEYS) throw BridgeRefusal("bad_request", "Request envelope is invalid")
        val signature = request.text("signature")
        val expected = hmacHex(canonicalJson(JsonObject(request - "signature")))
        if (!LOWER_SHA256.matches(signature) ||
            !MessageDigest.isEqual(expected.encodeToByteArray(), signature.encodeToByteArray())
        ) {
            throw BridgeRefusal("bad_signature", "Request signature is invalid")
        }
        if (request.text("protocol") != PROTOCOL) throw BridgeRefusal("bad_protocol", "Unsupported protocol")
        val timestamp = (request["timestamp"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            ?: throw BridgeRefusal("bad_request", "Request time is invalid")
        val now = System.currentTimeMillis() / 1000L
        if (timestamp !in now - MAX_CLOCK_SKEW_SECONDS..now + MAX_CLOCK_SKEW_SECONDS) {
            throw BridgeRefusal("stale_request", "Request is outside the allowed clock window")
        }
        val nonce = request.text("nonce")
        if (!LOWER_SHA256.matches(nonce)) throw BridgeRefusal("bad_request", "Request nonce is invalid")
        seenNonces.entries.removeIf { it.value < now - 2 * MAX_CLOCK_SKEW_SECONDS }
        if (seenNonces.putIfAbsent(nonce, now) != null) throw BridgeRefusal("replayed_request", "Nonce was already used")
        val payload = request["payload"] as? JsonObject ?: throw BridgeRefusal("bad_request", "Payload is invalid")
        return request.text("command") to payload
    }

    private fun reply(requestId: String, ok: Boolean, code: String, message: String, payload: JsonObject): String {
        val unsigned = JsonObject(
            mapOf(
                "code" to JsonPrimitive(code),
                "message" to JsonPrimitive(message.take(512)),
                "ok" to JsonPrimitive(ok),
                "payload" to payload,
                "protocol" to JsonPrimitive(PROTOCOL),
                "requestId" to JsonPrimitive(requestId),
                "serverTime" to JsonPrimitive(System.currentTimeMillis() / 1000L),
            ),
        )
        return canonicalJson(JsonObject(unsigned + ("signature" to JsonPrimitive(hmacHex(canonicalJson(unsigned))))))
    }

    private fun readFrame(socket: Socket): String? {
        val input = socket.getInputStream()
        val output = ByteArrayOutputStream()
        while (output.size() <= MAX_MESSAGE_BYTES) {
            val value = input.read()
            if (value < 0 || value == 0) return null
            if (value == '\n'.code) return output.toString(Charsets.UTF_8).removeSuffix("\r").ifEmpty { null }
            output.write(value)
        }
        return null
    }

    private fun JsonObject.text(name: String): String =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw BridgeRefusal("bad_request", "Request field $name is invalid")

    private fun hmacHex(message: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(message.encodeToByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val PROTOCOL = "BridgeProtocolV1"
        const val DEFAULT_ROOT = "/data/local/tmp/sysano-bridge"
        private const val MAX_MESSAGE_BYTES = 1024 * 1024
        private const val MAX_CLOCK_SKEW_SECONDS = 300L
        private val LOWER_SHA256 = Regex("^[0-9a-f]{64}$")
        private val REQUEST_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,63}$")
        private val REQUEST_KEYS = setOf("command", "nonce", "payload", "protocol", "requestId", "signature", "timestamp")

        /** Starts listening on 127.0.0.1 at [port] (0 picks a free one) with files under [root]. */
        fun start(key: String, root: File, port: Int = 0): OverlayStub =
            OverlayStub(ServerSocket(port, 16, InetAddress.getByName("127.0.0.1")), key, root)

        /** Object keys sorted, no spaces: the text both sides sign. */
        fun canonicalJson(element: JsonElement): String = when (element) {
            is JsonObject -> element.entries.sortedBy { it.key }
                .joinToString(",", "{", "}") { (name, value) -> "${JsonPrimitive(name)}:${canonicalJson(value)}" }
            is JsonArray -> element.joinToString(",", "[", "]") { canonicalJson(it) }
            JsonNull -> "null"
            is JsonPrimitive -> element.toString()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().zipWithNext().toMap()
            val port = options["--bridge-port"]?.toIntOrNull() ?: error("--bridge-port is required")
            val key = options["--bridge-key"] ?: error("--bridge-key is required")
            val root = File(options["--bridge-root"] ?: DEFAULT_ROOT)
            val stub = start(key, root, port)
            println("overlay stand-in listening on 127.0.0.1:${stub.port} root=${root.absolutePath}")
            Thread.currentThread().join()
        }
    }
}

/** A refusal the overlay answers with ok=false and [code]. */
class BridgeRefusal(val code: String, message: String) : Exception(message)
