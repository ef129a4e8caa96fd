/*
 * Checks the bundled overlay against the build's pins in two calls: verifyManifest first, then
 * verifyPayload with the manifest it returned. The manifest check runs in stages: the raw bytes'
 * size and pinned digest, a strict decode, fixed field values and name patterns, agreement with
 * the pins, and finally an Ed25519 signature over the fields. The payload check compares the
 * file's length, then its streamed SHA-256, with both the manifest and the pins. Every failure
 * throws ReleaseVerificationException through fail.
 */
package com.sysano.loader.data.release

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec

/**
 * Checks the bundled tester overlay against [pins]: the manifest bytes must hash to the pinned
 * digest, carry the pinned version, size and payload digest, and be signed by the pinned key;
 * the payload must then match the verified manifest.
 */
class BundledTesterOverlayVerifier(private val pins: BundledTesterOverlayPins) {
    /**
     * With unknown keys not ignored, a manifest carrying any extra field fails to decode and is
     * reported as invalid.
     */
    private val json = Json { ignoreUnknownKeys = false }

    fun verifyManifest(bytes: ByteArray): TesterOverlayManifestV1 {
        // The size test comes first, so a manifest over 16 KiB fails without being hashed.
        if (bytes.size > MAX_MANIFEST_BYTES || !sameHex(sha256Hex(bytes), pins.manifestSha256)) {
            fail("Bundled tester overlay manifest does not match its pin")
        }
        val manifest = runCatching {
            json.decodeFromString(TesterOverlayManifestV1.serializer(), bytes.decodeToString())
        }.getOrElse { fail("Bundled tester overlay manifest is invalid") }
        // Only one schema, component, architecture, format and algorithm is accepted; any other
        // value fails before the pins or signature are looked at.
        if (
            manifest.schemaVersion != 1 ||
            manifest.component != "sysano-android" ||
            manifest.architecture != "arm64-v8a" ||
            manifest.packageFormat != "elf" ||
            !SAFE_FILE_NAME.matches(manifest.fileName) ||
            !SAFE_KEY_ID.matches(manifest.keyId) ||
            manifest.signatureAlgorithm != "Ed25519"
        ) {
            fail("Bundled tester overlay manifest is invalid")
        }
        if (
            manifest.version != pins.version ||
            manifest.sizeBytes != pins.sizeBytes ||
            !sameHex(manifest.sha256, pins.sha256)
        ) {
            fail("Bundled tester overlay manifest does not match its pins")
        }
        // The signature covers the field values rebuilt by signatureInput, not the raw manifest
        // bytes.
        if (!verifySignature(signatureInput(manifest), manifest.signature)) {
            fail("Bundled tester overlay manifest signature is invalid")
        }
        return manifest
    }

    fun verifyPayload(file: File, manifest: TesterOverlayManifestV1) {
        // A file of the wrong length fails before any hashing.
        if (!file.isFile || file.length() != manifest.sizeBytes) {
            fail("Bundled tester overlay size does not match")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two digits per byte; a byte 0x0A becomes "0a", giving 64 characters for
        // the whole digest.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // The digest must equal both the manifest's value and the pinned one.
        if (!sameHex(actual, manifest.sha256) || !sameHex(actual, pins.sha256)) {
            fail("Bundled tester overlay SHA-256 does not match")
        }
    }

    /** Every manifest field but the signature, one a line, after a header line. */
    private fun signatureInput(manifest: TesterOverlayManifestV1): ByteArray =
        listOf(
            "SysaNoTesterOverlayManifestV1",
            manifest.schemaVersion.toString(),
            manifest.channel,
            manifest.component,
            manifest.architecture,
            manifest.packageFormat,
            manifest.version,
            manifest.fileName,
            manifest.sizeBytes.toString(),
            manifest.sha256,
            manifest.signatureAlgorithm,
            manifest.keyId,
        ).joinToString("\n").encodeToByteArray()

    private fun verifySignature(message: ByteArray, signature: String): Boolean = runCatching {
        // The signature is read as URL-safe Base64 and the key as standard Base64; any decoding or
        // key error ends in false through getOrDefault.
        val decoded = Base64.getUrlDecoder().decode(signature)
        val key = Base64.getDecoder().decode(pins.publicKeyB64)
        // A DER-wrapped Ed25519 key holds the raw 32-byte key after a 12-byte prefix.
        val raw = if (key.size == 44) key.copyOfRange(12, 44) else key
        // A signature that is not 64 bytes fails without running the engine.
        decoded.size == 64 && EdDSAEngine(MessageDigest.getInstance("SHA-512")).run {
            initVerify(EdDSAPublicKey(EdDSAPublicKeySpec(raw, EdDSANamedCurveTable.getByName("Ed25519"))))
            update(message)
            verify(decoded)
        }
    }.getOrDefault(false)

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * MessageDigest.isEqual compares the bytes exactly, letter case included, so "AB" and "ab"
     * differ.
     */
    private fun sameHex(actual: String, expected: String): Boolean =
        MessageDigest.isEqual(actual.encodeToByteArray(), expected.encodeToByteArray())

    private fun fail(message: String): Nothing = throw ReleaseVerificationException(message)

    private companion object {
        const val MAX_MANIFEST_BYTES = 16 * 1024
        // 1 to 64 characters with an alphanumeric first one and no slash, so the file name cannot
        // start with a dot or point outside the tester-overlay asset directory.
        val SAFE_FILE_NAME = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,63}$")
        // Key ids are 3 to 64 characters and also start alphanumeric.
        val SAFE_KEY_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{2,63}$")
    }
}
