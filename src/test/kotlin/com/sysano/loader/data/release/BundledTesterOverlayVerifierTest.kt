/*
 * Checks that a tester overlay is accepted only when its manifest matches the build's pins and
 * carries an Ed25519 signature that verifies, and that the payload file is checked again on its
 * own. Each test builds a key pair, a 64-byte payload and a JSON manifest whose signature covers a
 * newline-joined field list. pinsFor then derives pins from that exact manifest text. Each check
 * changes one input (the payload, the version, the signature or the pins) and expects
 * ReleaseVerificationException.
 */
package com.sysano.loader.data.release

import com.sysano.loader.BuildConfig
import java.security.MessageDigest
import java.util.Base64
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.KeyPairGenerator
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BundledTesterOverlayVerifierTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * JUnit makes a new instance for each test, so each test gets its own key pair and the pins
     * only match signatures made in that same test.
     */
    private val keys = KeyPairGenerator().generateKeyPair()
    /**
     * The ELF magic (0x7f 'E' 'L' 'F') is followed by 60 counting bytes, 64 bytes in all, so index
     * 63 is the last byte.
     */
    private val payload = byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte()) + ByteArray(60) { it.toByte() }
    private val payloadSha = sha256(payload)

    /**
     * The signed text is the fields joined by newlines in this order, not the JSON built below.
     * With sign = false the Base64 text is reversed, which keeps its length and alphabet but
     * changes its bytes.
     */
    private fun manifestJson(version: String = "1.0.43", sha: String = payloadSha, sign: Boolean = true): String {
        val fields = listOf(
            "SysaNoTesterOverlayManifestV1", "1", "tester", "sysano-android", "arm64-v8a", "elf", version,
            "sysano-arm64-v8a", payload.size.toString(), sha, "Ed25519", "tester-2026-01",
        )
        val signature = EdDSAEngine(MessageDigest.getInstance("SHA-512")).run {
            initSign(keys.private)
            update(fields.joinToString("\n").encodeToByteArray())
            Base64.getUrlEncoder().withoutPadding().encodeToString(sign())
        }.let { if (sign) it else it.reversed() }
        return """{"schemaVersion":1,"channel":"tester","component":"sysano-android","architecture":"arm64-v8a",""" +
            """"packageFormat":"elf","version":"$version","fileName":"sysano-arm64-v8a","sizeBytes":${payload.size},""" +
            """"sha256":"$sha","signatureAlgorithm":"Ed25519","keyId":"tester-2026-01","signature":"$signature"}"""
    }

    /**
     * Version, payload hash and size are fixed. Only manifestSha256 follows the text passed in, so
     * these pins match those exact bytes and no others. The key is standard Base64 of its encoded
     * form, while the signature above is URL-safe Base64 without padding.
     */
    private fun pinsFor(manifest: String) = BundledTesterOverlayPins(
        version = "1.0.43",
        sha256 = payloadSha,
        manifestSha256 = sha256(manifest.encodeToByteArray()),
        sizeBytes = payload.size.toLong(),
        publicKeyB64 = Base64.getEncoder().encodeToString(keys.public.encoded),
    )

    @Test
    fun pinnedSignedManifestAndPayloadPass() {
        val manifest = manifestJson()
        val metadata = BundledTesterReleaseMetadata(pinsFor(manifest), manifest.encodeToByteArray())
        val file = folder.newFile().apply { writeBytes(payload) }
        // The launch service re-verifies the prepared release this way before installing it.
        val releases = ReleaseVerifier(BuildConfig.RELEASE_PUBLIC_KEY_B64)

        releases.verifyPreparedRelease(PreparedRelease("1.0.43", file, metadata, cacheHit = false))

        // Only the last byte changes, from 59 to 1, so the size is still 64 and only the content
        // hash differs. cacheHit = true shows that a cached file is refused as well.
        val tampered = folder.newFile().apply { writeBytes(payload.copyOf().also { it[63] = 1 }) }
        assertThrows(ReleaseVerificationException::class.java) {
            releases.verifyPreparedRelease(PreparedRelease("1.0.43", tampered, metadata, cacheHit = true))
        }
    }

    @Test
    fun manifestsOffThePinsOrUnsignedAreRefused() {
        val manifest = manifestJson()
        // A manifest the build doesn't pin.
        assertThrows(ReleaseVerificationException::class.java) {
            BundledTesterOverlayVerifier(pinsFor(manifest)).verifyManifest(manifestJson(version = "1.0.44").encodeToByteArray())
        }
        // Pinned bytes whose signature doesn't verify under the pinned key.
        val unsigned = manifestJson(sign = false)
        assertThrows(ReleaseVerificationException::class.java) {
            // The pins are taken from the unsigned text itself, so its manifest hash matches and
            // only the signature check is left to refuse it.
            BundledTesterOverlayVerifier(pinsFor(unsigned)).verifyManifest(unsigned.encodeToByteArray())
        }
        // The build's own pins refuse a manifest signed by another key.
        assertThrows(ReleaseVerificationException::class.java) {
            // The default pins are the build's own values, and this test's freshly generated key
            // cannot match them.
            BundledTesterOverlayVerifier(BundledTesterOverlayPins()).verifyManifest(manifest.encodeToByteArray())
        }
    }

    /**
     * Lowercase hex with two digits per byte (Byte values format as unsigned), 64 characters for
     * SHA-256.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
