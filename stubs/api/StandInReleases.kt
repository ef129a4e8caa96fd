/*
 * Stand-in for the app's API server (stubs/api): the release part. Serves the signed stable
 * release manifest (/v1/releases/current, ProductReleaseManifestV2 with its four components), the
 * entitled closed-beta manifest (/v2/releases/current?channel=beta) with one-time download
 * receipts, and the release files at GitHub-style URLs. The files are small placeholders with the
 * headers their formats start with; everything is signed with the stand-in's own Ed25519 key
 * under the release key id, which the app's pinned release keys refuse. Not the real server.
 */
package stubs.api

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StandInReleases(private val store: StandInStore, private val now: () -> Instant) {
    private class Component(val name: String, val architecture: String, val format: String, val betaDelivery: String, val bytes: ByteArray) {
        val sha256 = sha256Hex(bytes)
    }

    private class DownloadReceipt(val secret: String, val bytes: ByteArray, val expiresAt: Instant)

    private val components = listOf(
        Component("windows-loader", "windows-x64", "pe32+", "public", payload("MZ".encodeToByteArray())),
        Component("android-loader", "android-apk", "apk", "public", payload(byteArrayOf(0x50, 0x4B, 0x03, 0x04))),
        Component("sysano-emulator", "x86_64", "elf", "receipt", elf(machine = 62)),
        Component("sysano-android", "arm64-v8a", "elf", "receipt", elf(machine = 183)),
    )
    private val certificateSha256 = sha256Hex("stand-in Android Loader signing certificate".encodeToByteArray())
    private val receipts = HashMap<String, DownloadReceipt>()

    /** An ELF64 little-endian header for [machine], padded to 4 KiB. */
    private fun elf(machine: Int) = ByteArray(4096).also {
        byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1).copyInto(it)
        it[18] = machine.toByte()
        it[19] = (machine shr 8).toByte()
    }

    private fun payload(magic: ByteArray) = ByteArray(4096).also { magic.copyInto(it) }

    private fun fileUrl(tag: String, component: Component): String {
        val path = "/sysano/sysano-loader/releases/download/$tag/${component.name}-${component.architecture}"
        store.files[path] = "application/octet-stream" to component.bytes
        return "https://github.com$path"
    }

    private fun signed(body: JsonObject) = JsonObject(body + ("signature" to buildJsonObject {
        put("algorithm", "Ed25519"); put("keyId", KEY_ID); put("value", store.sign(canonical(body).encodeToByteArray()))
    }))

    /** The stable ProductReleaseManifestV2: every component public at its GitHub URL, each signed. */
    fun stable(): JsonObject = synchronized(store) {
        val releases = components.map { component ->
            val url = fileUrl("v$STABLE", component)
            val certificate = if (component.name == "android-loader") certificateSha256 else null
            val input = listOf("SysaNoProductReleaseAssetV2", component.name, component.architecture, component.format, STABLE,
                component.bytes.size.toString(), component.sha256, url, certificate ?: "-").joinToString("\n")
            buildJsonObject {
                put("component", component.name); put("architecture", component.architecture); put("packageFormat", component.format)
                put("version", STABLE); put("releaseNotes", "Stand-in release $STABLE"); put("minimumClientVersion", MINIMUM_CLIENT)
                put("downloadUrl", url); put("sha256", component.sha256); put("sizeBytes", component.bytes.size)
                put("signatureAlgorithm", "Ed25519"); put("signature", store.sign(input.encodeToByteArray()))
                certificate?.let { put("certificateSha256", it) }
            }
        }
        signed(buildJsonObject {
            put("schemaVersion", 2); put("manifestId", "stable-${STABLE.replace('.', '-')}"); put("channel", "stable")
            put("publishedAt", PUBLISHED_AT); put("releases", JsonArray(releases))
        })
    }

    private fun entitled(user: User) {
        if (!(user.betaEligible || user.role in setOf("owner", "admin", "tester"))) {
            throw ApiError(403, "BETA_NOT_ENTITLED", "This account has no closed beta access")
        }
    }

    /** The entitled beta manifest: the two overlay components by receipt, the loaders public. */
    fun beta(user: User, channel: String?): JsonObject = synchronized(store) {
        if (channel != "beta") throw ApiError(400, "VALIDATION_ERROR", "Unknown channel", listOf(Issue("channel", "invalid", "Unknown channel")))
        entitled(user)
        val releases = components.map { component ->
            val certificate = if (component.name == "android-loader") certificateSha256 else null
            val assetId = "beta-${component.name}"
            val receiptPath = "/v2/releases/assets/$assetId/receipt"
            val url = if (component.betaDelivery == "public") fileUrl("v$BETA", component) else null
            val input = (listOf("SysaNoEntitledReleaseAssetV1", component.name, component.architecture, component.format, BETA,
                component.bytes.size.toString(), component.sha256, component.betaDelivery) +
                (if (url != null) listOf(url, "-") else listOf(assetId, receiptPath)) + (certificate ?: "-")).joinToString("\n")
            buildJsonObject {
                put("component", component.name); put("architecture", component.architecture); put("packageFormat", component.format)
                put("version", BETA); put("releaseNotes", "Stand-in beta $BETA"); put("minimumClientVersion", MINIMUM_CLIENT)
                put("sha256", component.sha256); put("sizeBytes", component.bytes.size)
                put("signatureAlgorithm", "Ed25519"); put("signature", store.sign(input.encodeToByteArray()))
                put("delivery", buildJsonObject {
                    put("kind", component.betaDelivery)
                    if (url != null) put("downloadUrl", url) else { put("assetId", assetId); put("receiptPath", receiptPath) }
                })
                certificate?.let { put("certificateSha256", it) }
            }
        }
        val manifestId = "beta-${BETA.replace('.', '-')}"
        buildJsonObject {
            put("schemaVersion", 1); put("channel", "beta"); put("manifestId", manifestId); put("publishedAt", PUBLISHED_AT)
            put("manifest", signed(buildJsonObject {
                put("schemaVersion", 1); put("manifestId", manifestId); put("channel", "beta"); put("publishedAt", PUBLISHED_AT)
                put("releases", JsonArray(releases))
            }))
            put("assets", JsonArray(components.filter { it.betaDelivery == "receipt" }.map { component ->
                buildJsonObject {
                    put("assetId", "beta-${component.name}"); put("component", component.name); put("architecture", component.architecture)
                    put("version", BETA); put("sizeBytes", component.bytes.size); put("sha256", component.sha256)
                    put("receiptPath", "/v2/releases/assets/beta-${component.name}/receipt")
                }
            }))
        }
    }

    /** A one-time receipt for one overlay file, valid for a minute. */
    fun receipt(user: User, assetId: String): JsonObject = synchronized(store) {
        entitled(user)
        val component = components.firstOrNull { "beta-${it.name}" == assetId && it.betaDelivery == "receipt" }
            ?: throw ApiError(404, "ASSET_NOT_FOUND", "Release asset not found")
        val id = store.newToken().take(24)
        val secret = store.newToken()
        val expiresAt = now().plus(RECEIPT_TTL)
        receipts[id] = DownloadReceipt(secret, component.bytes, expiresAt)
        buildJsonObject {
            put("schemaVersion", 1); put("receipt", "$id.$secret"); put("expiresAt", expiresAt.toString())
            put("downloadPath", "/v2/releases/download/$id")
        }
    }

    /** The file a receipt stands for, handed out once. */
    fun download(id: String, authorization: String?): ByteArray = synchronized(store) {
        val receipt = receipts[id]
        if (receipt == null || authorization != "Bearer $id.${receipt.secret}") throw ApiError(401, "RECEIPT_INVALID", "Download receipt is invalid")
        receipts.remove(id)
        if (!receipt.expiresAt.isAfter(now())) throw ApiError(410, "RECEIPT_EXPIRED", "Download receipt has expired")
        receipt.bytes
    }

    companion object {
        /** The stand-in signs releases under the app's current release key id, with its own key. */
        const val KEY_ID = "release-2026-02"
        const val STABLE = "2.1.0"
        const val BETA = "2.2.0-beta.1"
        const val MINIMUM_CLIENT = "2.0.0"
        const val PUBLISHED_AT = "2026-06-01T12:00:00Z"
        val RECEIPT_TTL: Duration = Duration.ofSeconds(60)
    }
}
