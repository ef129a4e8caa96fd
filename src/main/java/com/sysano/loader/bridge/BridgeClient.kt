/*
 * Sends signed JSON commands to a local bridge over a loopback TCP socket and returns only replies
 * that pass every check. Each command call builds an envelope with a fresh nonce and requestId,
 * signs its sorted-key JSON text with HMAC-SHA256 under the 32-byte launch key, and writes it as
 * one newline-terminated frame. It then reads one frame back, and validateResponse checks the key
 * set, field limits, echoed protocol and requestId, clock window and signature before building a
 * BridgeResponse. close wipes the shared key bytes, so it belongs after the last command.
 */
package com.sysano.loader.bridge

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class BridgeClient(
    private val port: Int,
    launchKey: String,
    private val json: Json
) : AutoCloseable {
    /**
     * decodeLowerHex accepts only 64 lowercase hex characters, so the size check in init cannot
     * fail once decoding succeeds.
     */
    private val key = decodeLowerHex(launchKey)
    private val random = SecureRandom()

    init {
        // Only ports outside the privileged range below 1024 are accepted.
        require(port in 1024..65535)
        require(key.size == 32) { "Bridge launch key must contain 32 bytes" }
    }

    suspend fun status(timeoutMillis: Int = READ_TIMEOUT_MS): BridgeResponse =
        command("status", timeoutMillis = timeoutMillis)

    suspend fun command(
        name: String,
        payload: JsonObject = buildJsonObject { },
        timeoutMillis: Int = READ_TIMEOUT_MS
    ): BridgeResponse = withContext(Dispatchers.IO) {
        require(name in COMMANDS) { "Unsupported bridge command" }
        // The timeout must lie between 500 and 60000 milliseconds inclusive.
        require(timeoutMillis in 500..MAX_READ_TIMEOUT_MS) { "Bridge timeout is invalid" }
        // Twelve random bytes give 24 hex characters, so the id is 28 characters long, under the
        // 64-character limit that validateResponse applies to the echoed requestId.
        val requestId = "req-${randomHex(12)}"
        val unsigned = buildJsonObject {
            put("command", name)
            put("nonce", randomHex(32))
            put("payload", payload)
            put("protocol", PROTOCOL)
            put("requestId", requestId)
            // This timestamp is in whole seconds, the same unit validateResponse uses for
            // serverTime.
            put("timestamp", System.currentTimeMillis() / 1000L)
        }
        // The signature is computed over the envelope without itself and then added as an extra
        // key, which is the same shape validateResponse rebuilds before verifying.
        val request = JsonObject(unsigned + ("signature" to JsonPrimitive(hmacHex(canonicalJson(unsigned)))))
        // String values are escaped when serialized, so the only raw newline is the frame
        // terminator.
        val framed = (canonicalJson(request) + "\n").encodeToByteArray()
        // The limit counts the trailing newline as well.
        require(framed.size <= MAX_MESSAGE_BYTES) { "Bridge request is too large" }
        Socket().use { socket ->
            socket.soTimeout = timeoutMillis
            socket.connect(InetSocketAddress(IPV4_LOOPBACK, port), CONNECT_TIMEOUT_MS)
            val output = socket.getOutputStream()
            output.write(framed)
            output.flush()
            // The use block closes the socket after validation and also when any check throws.
            validateResponse(readFrame(socket), requestId)
        }
    }

    override fun close() {
        key.fill(0)
    }

    private fun validateResponse(source: String, expectedRequestId: String): BridgeResponse {
        // Malformed JSON and non-object JSON both end in the same error.
        val raw = runCatching { json.parseToJsonElement(source) as? JsonObject }.getOrNull()
            ?: error("Bridge response is not a JSON object")
        // Set equality rejects both missing and extra keys.
        require(raw.keys == RESPONSE_KEYS) { "Bridge response envelope is invalid" }
        val protocol = raw.string("protocol", 32)
        val requestId = raw.string("requestId", 64)
        val code = raw.string("code", 64)
        val message = raw.string("message", 512, allowEmpty = true)
        val signature = raw.string("signature", 64)
        val ok = (raw["ok"] as? JsonPrimitive)?.booleanOrNull ?: error("Bridge response status is invalid")
        val serverTime = (raw["serverTime"] as? JsonPrimitive)?.longOrNull ?: error("Bridge response time is invalid")
        val payload = raw["payload"] as? JsonObject ?: error("Bridge response payload is invalid")
        require(protocol == PROTOCOL && requestId == expectedRequestId) { "Bridge response does not match the request" }
        require(SAFE_CODE.matches(code) && LOWER_SHA256.matches(signature)) { "Bridge response tokens are invalid" }
        val now = System.currentTimeMillis() / 1000L
        // With now at 1000, a serverTime from 700 through 1300 is accepted.
        require(serverTime <= now + MAX_CLOCK_SKEW_SECONDS && now - MAX_CLOCK_SKEW_SECONDS <= serverTime) {
            "Bridge response is outside the allowed clock window"
        }
        // The signature covers every envelope field except itself.
        val expectedSignature = hmacHex(canonicalJson(JsonObject(raw.filterKeys { it != "signature" })))
        // MessageDigest.isEqual compares the two hex strings in constant time.
        require(MessageDigest.isEqual(expectedSignature.encodeToByteArray(), signature.encodeToByteArray())) {
            "Bridge response signature is invalid"
        }
        return BridgeResponse(protocol, requestId, ok, code, message, serverTime, payload)
    }

    private fun readFrame(socket: Socket): String {
        val output = ByteArrayOutputStream()
        val input = socket.getInputStream()
        // A body of up to MAX_MESSAGE_BYTES fits. A body one byte longer fails the loop test
        // before its newline is read.
        while (output.size() <= MAX_MESSAGE_BYTES) {
            val value = input.read()
            if (value < 0) error("Bridge closed before completing a response")
            if (value == 0) error("Bridge response contains a NUL byte")
            // A trailing carriage return is dropped, so both LF and CRLF endings are accepted.
            if (value == '\n'.code) {
                val bytes = output.toByteArray().let { bytes ->
                    if (bytes.isNotEmpty() && bytes.last() == '\r'.code.toByte()) bytes.copyOf(bytes.size - 1) else bytes
                }
                require(bytes.isNotEmpty()) { "Bridge returned an empty response" }
                return String(bytes, Charsets.UTF_8)
            }
            output.write(value)
        }
        error("Bridge response is too large")
    }

    private fun JsonObject.string(name: String, maximum: Int, allowEmpty: Boolean = false): String {
        // contentOrNull also returns numbers and booleans as text, and it rejects only JSON null.
        val value = (this[name] as? JsonPrimitive)?.contentOrNull
            ?: error("Bridge response field $name is invalid")
        // The limit counts UTF-16 characters, not bytes.
        require(value.length <= maximum && (allowEmpty || value.isNotEmpty())) { "Bridge response field $name is invalid" }
        return value
    }

    private fun hmacHex(message: String): String {
        // A new Mac is created on each call, so no MAC state is kept between requests.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // Thirty-two digest bytes become 64 lowercase hex characters, the form LOWER_SHA256
        // requires.
        return mac.doFinal(message.encodeToByteArray()).joinToString(separator = "") { "%02x".format(it) }
    }

    private fun randomHex(bytes: Int): String {
        val value = ByteArray(bytes)
        random.nextBytes(value)
        return value.joinToString(separator = "") { "%02x".format(it) }
    }

    // Serializes with object keys sorted so both sides sign identical text.
    private fun canonicalJson(element: JsonElement): String = when (element) {
        is JsonObject -> element.entries
            .sortedBy { it.key }
            .joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
                "${JsonPrimitive(key)}:${canonicalJson(value)}"
            }
        is JsonArray -> element.joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalJson(it) }
        // This branch must precede the JsonPrimitive branch because JsonNull is itself a
        // JsonPrimitive.
        JsonNull -> "null"
        is JsonPrimitive -> element.toString()
    }

    private companion object {
        const val PROTOCOL = "BridgeProtocolV1"
        const val MAX_MESSAGE_BYTES = 1024 * 1024
        const val MAX_CLOCK_SKEW_SECONDS = 300L
        const val CONNECT_TIMEOUT_MS = 900
        const val READ_TIMEOUT_MS = 2500
        const val MAX_READ_TIMEOUT_MS = 60_000

        private val COMMANDS = setOf("status", "start", "stop", "list", "import", "export", "preflight", "apply")
        private val RESPONSE_KEYS = setOf(
            "protocol", "requestId", "ok", "code", "message", "serverTime", "payload", "signature"
        )
        private val LOWER_SHA256 = Regex("^[0-9a-f]{64}$")
        /**
         * A code starts with a letter or digit and is at most 64 characters long.
         */
        private val SAFE_CODE = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,63}$")
        /**
         * An IP literal is parsed directly, without a name lookup.
         */
        private val IPV4_LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")

        fun decodeLowerHex(value: String): ByteArray {
            require(LOWER_SHA256.matches(value)) { "Bridge launch key must be lowercase hex" }
            // Each two-character pair is parsed as base 16, and values above 127 wrap to negative
            // bytes through toByte.
            return ByteArray(value.length / 2) { index -> value.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
        }
    }
}
