/*
 * Checks signed release manifests, downloaded payloads and market packages against pinned Ed25519
 * public keys before they are used. The constructor decodes the configured keys, picks a default
 * key and hands a closed beta verifier the key lookup, signature, Base64, canonical JSON and URL
 * helpers. Manifest checks validate the root fields, then verify one signature over the canonical
 * JSON of the raw document without its "signature" entry, then apply per-schema shape rules and
 * per-asset signatures. Selection runs only after that full check, and file checks re-verify the
 * asset metadata before hashing the file and reading its ELF header. Every rejection throws
 * ReleaseVerificationException through fail.
 */
package com.sysano.loader.data.release

import com.sysano.loader.data.network.ClosedBetaProductReleaseV1
import com.sysano.loader.data.network.EntitledReleaseDocument
import com.sysano.loader.data.network.ListingPackage
import com.sysano.loader.data.network.RedeemedPrivatePackage
import com.sysano.loader.data.network.ReleaseAsset
import com.sysano.loader.data.network.ReleaseDocument

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec

/**
 * Construction fails unless the key map is non-empty and every key id is in TRUSTED_KEY_IDS; one
 * unknown id rejects the whole map, even next to valid ones.
 */
class ReleaseVerifier(configuredPublicKeys: Map<String, String>) {
    /**
     * Decoded keys by id; trustedManifestPublicKey and trustedBetaPublicKey read from here, so
     * only configured ids can ever verify anything.
     */
    private val publicKeys: Map<String, EdDSAPublicKey>
    /**
     * Used by verifySignature when no key is passed, which is the case for market and private
     * packages, since they carry no usable key lookup here.
     */
    private val defaultPublicKey: EdDSAPublicKey

    private val betaVerifier: ClosedBetaReleaseVerifier

    init {
        if (
            configuredPublicKeys.isEmpty() ||
            !configuredPublicKeys.keys.all { it in TRUSTED_KEY_IDS }
        ) {
            fail("Pinned release key set is invalid")
        }
        // decodePublicKey throws on any malformed value, so a single bad key aborts construction.
        publicKeys = configuredPublicKeys.mapValues { (_, value) -> decodePublicKey(value) }
        // The current release id wins; otherwise the map must hold exactly one key. For example, a
        // map of only the previous release key and the legacy market key has no default and fails.
        defaultPublicKey = publicKeys[CURRENT_RELEASE_KEY_ID]
            ?: publicKeys.values.singleOrNull()
            ?: fail("Pinned default verification key is ambiguous")
        // Bound references let the beta verifier apply the same key rules, signature checks,
        // encoding rules and URL rules as the public manifests.
        betaVerifier = ClosedBetaReleaseVerifier(
            trustedPublicKey = ::trustedBetaPublicKey,
            signatureVerifier = ::verifySignature,
            signatureDecoder = ::decodeBase64Url,
            canonicalJson = ::canonicalJson,
            immutableUrlVerifier = ::verifyImmutableUrl,
        )
    }

    /**
     * Registers one key under both release ids, so the current id exists and becomes the default;
     * the legacy market id is not registered, so lookups for it fail.
     */
    constructor(configuredPublicKey: String) : this(
        mapOf(
            PREVIOUS_RELEASE_KEY_ID to configuredPublicKey,
            CURRENT_RELEASE_KEY_ID to configuredPublicKey,
        ),
    )

    /** Verifies the whole manifest before selecting its single arm64 Android component. */
    fun selectAndroidRelease(document: ReleaseDocument): VerifiedAndroidRelease {
        // Throws on any failure, so everything below reads already-verified data; a null signature
        // was rejected there, so requireNotNull cannot fire.
        verifyManifest(document)
        val manifest = document.manifest
        val keyId = requireNotNull(manifest.signature).keyId
        return when (manifest.schemaVersion) {
            1 -> {
                // singleOrNull fails on both zero and duplicate matches; the legacy check already
                // guarantees exactly one arm64 asset among the two.
                val asset = manifest.assets.singleOrNull { it.architecture == ARM64 }
                    ?: fail("Android component is missing from the legacy release manifest")
                VerifiedAndroidRelease(
                    schemaVersion = 1,
                    version = requireNotNull(manifest.version),
                    minimumClientVersion = requireNotNull(manifest.minimumLoaderVersion),
                    signingKeyId = keyId,
                    asset = asset,
                )
            }
            2 -> {
                val asset = manifest.releases.singleOrNull {
                    it.component == ANDROID_COMPONENT && it.architecture == ARM64
                } ?: fail("Android component is missing from the release manifest")
                VerifiedAndroidRelease(
                    schemaVersion = 2,
                    version = requireNotNull(asset.version),
                    minimumClientVersion = requireNotNull(asset.minimumClientVersion),
                    signingKeyId = keyId,
                    asset = asset,
                )
            }
            else -> fail("Unsupported release manifest schema")
        }
    }

    fun selectBetaAndroidRelease(document: EntitledReleaseDocument): VerifiedBetaAndroidRelease =
        betaVerifier.select(document)

    fun verifyEntitledBetaManifest(document: EntitledReleaseDocument) {
        betaVerifier.verify(document)
    }

    fun verifyManifest(document: ReleaseDocument) {
        val manifest = document.manifest
        // Checked first so the later when on schemaVersion only ever sees 1 or 2.
        if (manifest.schemaVersion !in 1..2) fail("Unsupported release manifest schema")
        if (manifest.channel !in setOf("stable", "beta")) fail("Invalid release channel")
        // Instant.parse accepts only an ISO-8601 instant; its parse exception is turned into a
        // verification failure.
        runCatching { Instant.parse(manifest.publishedAt) }
            .onFailure { fail("Invalid release timestamp") }
        val signature = manifest.signature ?: fail("Release manifest is unsigned")
        // The key id is resolved before the algorithm is checked; an unconfigured id, or the
        // legacy market id on schema 2, fails here.
        val publicKey = trustedManifestPublicKey(signature.keyId, manifest.schemaVersion)
        if (signature.algorithm != "Ed25519") fail("Release manifest uses an untrusted signing key")
        // Read from the raw JSON rather than the parsed model, so fields the model would drop are
        // still seen.
        val rawSignature = document.raw["signature"] as? JsonObject
            ?: fail("Release manifest signature metadata is invalid")
        // Exactly these three keys; any extra or missing entry fails even if the parsed signature
        // looks complete.
        if (rawSignature.keys != setOf("algorithm", "keyId", "value")) {
            fail("Release manifest signature metadata is invalid")
        }
        // The signed message is the whole raw document minus "signature", so every other root
        // field, including unknown ones, is covered by the signature.
        val sanitized = JsonObject(document.raw.filterKeys { it != "signature" })
        if (
            !verifySignature(
                canonicalJson(sanitized).encodeToByteArray(),
                decodeBase64Url(signature.value),
                publicKey,
            )
        ) {
            fail("Release manifest signature is invalid")
        }
        // Shape and per-asset checks run only after the document signature has verified.
        when (manifest.schemaVersion) {
            1 -> verifyLegacyManifest(document, publicKey)
            2 -> verifyV2Manifest(document, publicKey)
        }
    }

    /**
     * Re-checks one stored asset without its manifest, using the same key rules as verifyManifest
     * plus a component match.
     */
    fun verifyMetadata(asset: ReleaseAsset, schemaVersion: Int, signingKeyId: String) {
        val publicKey = trustedManifestPublicKey(signingKeyId, schemaVersion)
        if (asset.signatureAlgorithm != "Ed25519") fail("Unsupported release signature")
        // Accepts 2 bytes up to MAX_PAYLOAD_BYTES, which is 134,217,728.
        if (asset.sizeBytes !in 2..MAX_PAYLOAD_BYTES) fail("Invalid release size")
        if (!SHA256.matches(asset.sha256)) fail("Invalid SHA-256")
        verifyImmutableUrl(asset.downloadUrl)
        if (
            !verifySignature(
                signatureInput(asset, schemaVersion),
                decodeBase64Url(asset.signature),
                publicKey,
            )
        ) {
            fail("Release metadata signature is invalid")
        }
        // Schema 2 pins component, architecture and format; schema 1 can only pin the
        // architecture.
        if (schemaVersion == 2) {
            if (
                asset.component != ANDROID_COMPONENT ||
                asset.architecture != ARM64 ||
                asset.packageFormat != "elf"
            ) {
                fail("Release descriptor does not match the Android component")
            }
        } else if (schemaVersion == 1) {
            if (asset.architecture != ARM64) fail("Legacy release descriptor does not match the Android component")
        }
    }

    fun verifyFile(file: File, asset: ReleaseAsset, schemaVersion: Int, signingKeyId: String) {
        // Metadata is verified first, so the file is compared only against a signed size and hash;
        // the header check runs last on hashed content.
        verifyMetadata(asset, schemaVersion, signingKeyId)
        verifyFileHashAndSize(file, asset.sizeBytes, asset.sha256)
        verifyArm64Elf(file)
    }

    fun verifyBetaFile(file: File, asset: ClosedBetaProductReleaseV1, signingKeyId: String) {
        verifyBetaMetadata(asset, signingKeyId)
        verifyFileHashAndSize(file, asset.sizeBytes, asset.sha256)
        verifyArm64Elf(file)
    }

    fun verifyBetaMetadata(asset: ClosedBetaProductReleaseV1, signingKeyId: String) {
        betaVerifier.verifyMetadata(asset, signingKeyId)
    }

    fun verifyPreparedRelease(release: PreparedRelease) {
        // Bundled tester releases use their own verifier built from the pins; its verified
        // manifest result is what the payload is checked against.
        when (val metadata = release.metadata) {
            is PublicReleaseMetadata ->
                verifyFile(release.file, metadata.asset, metadata.schemaVersion, metadata.signingKeyId)
            is ClosedBetaReleaseMetadata ->
                verifyBetaFile(release.file, metadata.asset, metadata.signingKeyId)
            is BundledTesterReleaseMetadata -> {
                val verifier = BundledTesterOverlayVerifier(metadata.pins)
                verifier.verifyPayload(release.file, verifier.verifyManifest(metadata.manifestBytes))
            }
        }
    }

    /**
     * Verified with the default key, since the descriptor names no key id here.
     */
    fun verifyMarketPackage(bytes: ByteArray, descriptor: ListingPackage) {
        if (descriptor.signatureAlgorithm != "Ed25519") fail("Unsupported Market package signature")
        // The range check and an exact match with the downloaded byte count must both hold.
        if (descriptor.sizeBytes !in 2..MAX_MARKET_PACKAGE_BYTES || bytes.size.toLong() != descriptor.sizeBytes) {
            fail("Downloaded Market package size does not match")
        }
        if (!SHA256.matches(descriptor.sha256)) fail("Invalid Market package SHA-256")
        verifyImmutableUrl(descriptor.downloadUrl)
        // Lowercase hex, which is the only form the SHA256 regex accepts, so a valid expected
        // value can match.
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // Compares the hex strings with MessageDigest.isEqual instead of ==.
        if (!MessageDigest.isEqual(actual.encodeToByteArray(), descriptor.sha256.encodeToByteArray())) {
            fail("Downloaded Market package SHA-256 does not match")
        }
        if (!verifySignature(bytes, decodeBase64Url(descriptor.signature))) {
            fail("Market package signature is invalid")
        }
    }

    fun verifyMarketAsset(bytes: ByteArray, downloadUrl: String, expectedSha256: String) {
        // Images carry no signature; integrity rests only on the caller-supplied hash, and
        // anything under 64 bytes is rejected.
        if (bytes.size !in 64..MAX_MARKET_ASSET_BYTES || !SHA256.matches(expectedSha256)) {
            fail("Market image metadata is invalid")
        }
        verifyImmutableUrl(downloadUrl)
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!MessageDigest.isEqual(actual.encodeToByteArray(), expectedSha256.encodeToByteArray())) {
            fail("Downloaded Market image SHA-256 does not match")
        }
    }

    /**
     * The key id is only checked against the market pattern; the signature is always verified with
     * the default key.
     */
    fun verifyPrivatePackage(value: RedeemedPrivatePackage) {
        if (
            value.signatureAlgorithm != "Ed25519" ||
            !MARKET_KEY_ID.matches(value.signatureKeyId)
        ) {
            fail("Private package uses an untrusted signing key")
        }
        if (value.sizeBytes !in 2..MAX_PRIVATE_PACKAGE_BYTES || !SHA256.matches(value.sha256)) {
            fail("Private package metadata is invalid")
        }
        val actual = MessageDigest.getInstance("SHA-256").digest(value.bytes).joinToString("") { "%02x".format(it) }
        if (!MessageDigest.isEqual(actual.encodeToByteArray(), value.sha256.encodeToByteArray())) {
            fail("Private package SHA-256 does not match")
        }
        if (!verifySignature(value.bytes, decodeBase64Url(value.signature))) {
            fail("Private package signature is invalid")
        }
    }

    fun verifyArm64Elf(file: File) {
        val header = ByteArray(64)
        // One read call into a 64-byte buffer; any shorter count is rejected as not ELF64.
        val count = file.inputStream().use { it.read(header) }
        if (count < header.size) fail("Release is not a valid ELF64 file")
        if (header[0] != 0x7f.toByte() || header[1] != 'E'.code.toByte() ||
            header[2] != 'L'.code.toByte() || header[3] != 'F'.code.toByte()
        ) {
            fail("Release has no ELF header")
        }
        // Byte 4 must be the 64-bit class (2) and byte 5 little-endian data (1).
        if (header[4].toInt() != ELF_CLASS_64 || header[5].toInt() != ELF_LITTLE_ENDIAN) {
            fail("Release must be a little-endian ELF64 file")
        }
        // The machine field is a little-endian 16-bit value at offsets 18 and 19; bytes b7 00 give
        // 0x00b7 = 183.
        val machine = (header[18].toInt() and 0xff) or ((header[19].toInt() and 0xff) shl 8)
        if (machine != ELF_MACHINE_AARCH64) fail("Release architecture is invalid")
    }

    /**
     * Builds the newline-joined text each asset signature covers; field order and the leading
     * prefix line are part of the signed bytes, so changing either breaks every existing
     * signature.
     */
    internal fun signatureInput(asset: ReleaseAsset, schemaVersion: Int): ByteArray =
        buildString {
            if (schemaVersion == 2) {
                append("SysaNoProductReleaseAssetV2\n")
                append(asset.component).append('\n')
                append(asset.architecture).append('\n')
                append(asset.packageFormat).append('\n')
                append(asset.version).append('\n')
                append(asset.sizeBytes).append('\n')
                append(asset.sha256).append('\n')
                append(asset.downloadUrl).append('\n')
                // A missing certificate digest is signed as "-", with no trailing newline after
                // it.
                append(asset.certificateSha256 ?: "-")
            } else {
                // Schema 1 signs only architecture, size, hash and URL, ending without a newline.
                append("SysaNoReleaseAssetV1\n")
                append(asset.architecture).append('\n')
                append(asset.sizeBytes).append('\n')
                append(asset.sha256).append('\n')
                append(asset.downloadUrl)
            }
        }.encodeToByteArray()

    internal fun betaSignatureInput(asset: ClosedBetaProductReleaseV1): ByteArray =
        betaVerifier.signatureInput(asset)

    /**
     * Emits JSON with object keys sorted by String order and no whitespace, recursing into arrays
     * in their given order. Keys are re-quoted through JsonPrimitive, and primitives keep their
     * own text. Example: {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
     */
    internal fun canonicalJson(element: JsonElement): String = when (element) {
        is JsonObject -> element.entries
            .sortedBy { it.key }
            .joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
                "${JsonPrimitive(key)}:${canonicalJson(value)}"
            }
        is JsonArray -> element.joinToString(prefix = "[", postfix = "]", separator = ",") { value ->
            canonicalJson(value)
        }
        is JsonNull -> "null"
        is JsonPrimitive -> element.toString()
    }

    private fun verifyFileHashAndSize(file: File, expectedSize: Long, expectedSha256: String) {
        // Size is checked before hashing, so a file of the wrong length is rejected without being
        // read.
        if (!file.isFile || file.length() != expectedSize) fail("Downloaded release size does not match")
        val actual = file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            // Kotlin's DEFAULT_BUFFER_SIZE is 8 KiB, so the file is hashed in 64 KiB chunks.
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        if (!MessageDigest.isEqual(actual.encodeToByteArray(), expectedSha256.encodeToByteArray())) {
            fail("Downloaded release SHA-256 does not match")
        }
    }

    private fun verifyV2Manifest(document: ReleaseDocument, publicKey: EdDSAPublicKey) {
        val manifest = document.manifest
        // Root keys must match exactly, the legacy fields must be empty or null, and there must be
        // one release per entry in PRODUCT_DESCRIPTORS (four).
        if (
            !(
                document.raw.keys == V2_ROOT_KEYS &&
                    manifest.manifestId?.matches(SAFE_ID) == true &&
                    manifest.releases.size == PRODUCT_DESCRIPTORS.size &&
                    manifest.assets.isEmpty() &&
                    manifest.version == null &&
                    manifest.minimumLoaderVersion == null
                )
        ) {
            fail("ProductReleaseManifestV2 shape is invalid")
        }
        // Parsed and raw releases are paired by position, so both lists must keep the document's
        // order.
        val rawReleases = document.raw["releases"] as? JsonArray
            ?: fail("ProductReleaseManifestV2 releases are invalid")
        if (rawReleases.size != manifest.releases.size) fail("Product release count is invalid")
        val components = mutableSetOf<String>()
        for ((asset, rawElement) in manifest.releases.zip(rawReleases)) {
            val component = asset.component ?: fail("Product release component is missing")
            val expected = PRODUCT_DESCRIPTORS[component] ?: fail("Unknown product release component")
            // components.add returns false on a repeated component, which catches duplicates.
            if (
                !components.add(component) ||
                asset.architecture != expected.first ||
                asset.packageFormat != expected.second
            ) {
                fail("Product release descriptor is invalid")
            }
            if (
                !(
                    asset.version?.matches(SEMVER) == true &&
                        asset.minimumClientVersion?.matches(SEMVER) == true &&
                        asset.releaseNotes?.length?.let { it <= 4_000 } == true
                    )
            ) {
                fail("Product release version metadata is invalid")
            }
            // Only android-loader must carry a lowercase-hex certificate digest; any other
            // component carrying one fails.
            if (component == "android-loader") {
                if (asset.certificateSha256?.matches(SHA256) != true) {
                    fail("Android Loader certificate is invalid")
                }
            } else {
                if (asset.certificateSha256 != null) fail("Unexpected certificate digest in product release")
            }
            val rawAsset = rawElement as? JsonObject
                ?: fail("Product release is not an object")
            // The raw key set must match exactly, with certificateSha256 required only for
            // android-loader.
            val expectedKeys = if (component == "android-loader") V2_ASSET_KEYS + "certificateSha256" else V2_ASSET_KEYS
            if (rawAsset.keys != expectedKeys) fail("Product release contains missing or unknown fields")
            verifyCommonAsset(asset, schemaVersion = 2, publicKey)
        }
        // Requires every descriptor component to appear.
        if (components != PRODUCT_DESCRIPTORS.keys) fail("Product release component set is incomplete")
    }

    private fun verifyLegacyManifest(document: ReleaseDocument, publicKey: EdDSAPublicKey) {
        val manifest = document.manifest
        // Schema 1 needs valid semver fields, notes of at most 4,000 characters, and exactly two
        // assets.
        if (
            !(
                document.raw.keys == V1_ROOT_KEYS &&
                    manifest.version?.matches(SEMVER) == true &&
                    manifest.minimumLoaderVersion?.matches(SEMVER) == true &&
                    manifest.releaseNotes?.length?.let { it <= 4_000 } == true &&
                    manifest.assets.size == 2 &&
                    manifest.releases.isEmpty()
                )
        ) {
            fail("Legacy release manifest shape is invalid")
        }
        val rawAssets = document.raw["assets"] as? JsonArray
            ?: fail("Legacy release assets are invalid")
        if (rawAssets.size != manifest.assets.size) fail("Legacy release asset count is invalid")
        val architectures = mutableSetOf<String>()
        for ((asset, rawElement) in manifest.assets.zip(rawAssets)) {
            if (
                asset.architecture !in setOf("x86_64", "arm64-v8a") ||
                !architectures.add(asset.architecture)
            ) {
                fail("Legacy release architecture is invalid")
            }
            val rawAsset = rawElement as? JsonObject
                ?: fail("Legacy release asset is not an object")
            if (rawAsset.keys != V1_ASSET_KEYS) fail("Legacy release asset contains missing or unknown fields")
            verifyCommonAsset(asset, schemaVersion = 1, publicKey)
        }
        // The two assets must be exactly x86_64 and arm64-v8a, one each.
        if (architectures != setOf("x86_64", "arm64-v8a")) fail("Legacy release architecture set is incomplete")
    }

    /**
     * Shared by both schemas: algorithm, size range, hash format, URL rules and the per-asset
     * signature under the manifest's key.
     */
    private fun verifyCommonAsset(asset: ReleaseAsset, schemaVersion: Int, publicKey: EdDSAPublicKey) {
        if (
            !(
                asset.signatureAlgorithm == "Ed25519" &&
                    asset.sizeBytes in 2..MAX_PAYLOAD_BYTES &&
                    asset.sha256.matches(SHA256)
                )
        ) {
            fail("Release asset metadata is invalid")
        }
        verifyImmutableUrl(asset.downloadUrl)
        if (
            !verifySignature(
                signatureInput(asset, schemaVersion),
                decodeBase64Url(asset.signature),
                publicKey,
            )
        ) {
            fail("Release asset signature is invalid")
        }
    }

    /**
     * Returns false instead of throwing: a signature length other than 64 bytes or any engine
     * exception counts as invalid.
     */
    private fun verifySignature(
        message: ByteArray,
        signature: ByteArray,
        publicKey: EdDSAPublicKey = defaultPublicKey,
    ): Boolean =
        runCatching {
            if (signature.size != 64) return@runCatching false
            // A fresh engine is built on each call, with SHA-512 as the Ed25519 digest.
            EdDSAEngine(MessageDigest.getInstance("SHA-512")).run {
                initVerify(publicKey)
                update(message)
                verify(signature)
            }
        }.getOrDefault(false)

    private fun trustedManifestPublicKey(signingKeyId: String, schemaVersion: Int): EdDSAPublicKey {
        // Only schemas 1 and 2 are accepted, and the legacy market key is allowed only for schema
        // 1; the id must also be configured.
        if (schemaVersion !in 1..2 || (signingKeyId == LEGACY_MARKET_KEY_ID && schemaVersion != 1)) {
            fail("Release metadata uses an untrusted signing key")
        }
        return publicKeys[signingKeyId]
            ?: fail("Release metadata uses an untrusted signing key")
    }

    private fun trustedBetaPublicKey(signingKeyId: String): EdDSAPublicKey {
        // Closed beta manifests accept only the two release key ids, never the market id.
        if (signingKeyId !in RELEASE_KEY_IDS) fail("Closed Beta manifest uses an untrusted signing key")
        return publicKeys[signingKeyId]
            ?: fail("Closed Beta manifest uses an untrusted signing key")
    }

    /**
     * Accepts only HTTPS GitHub Release asset URLs with a fixed, non-"latest" tag
     * and no query, fragment, credentials, port or encoded path separators.
     */
    private fun verifyImmutableUrl(value: String) {
        // URI parse errors become a verification failure.
        val uri = runCatching { URI(value) }.getOrElse { fail("Release URL is invalid") }
        if (uri.scheme != "https" || uri.host?.lowercase() != "github.com") {
            fail("Release URL must use GitHub HTTPS")
        }
        if (uri.userInfo != null || uri.query != null || uri.fragment != null || uri.port != -1) {
            fail("Release URL contains mutable or unsafe parameters")
        }
        // Checked on the raw path because the decoded path would already have turned %2f into a
        // real slash.
        val rawPath = uri.rawPath.orEmpty()
        if (
            rawPath.contains("%2f", ignoreCase = true) ||
            rawPath.contains("%5c", ignoreCase = true) ||
            '\\' in rawPath
        ) {
            fail("Release URL contains encoded path separators")
        }
        // The path must have six segments: owner, repo, releases, download, tag, file. Example:
        // /o/r/releases/download/v1.2.3/app.so has tag v1.2.3 at index 4.
        val segments = uri.path.split('/').filterNot(String::isBlank)
        if (
            segments.indexOf("download") != 3 ||
            segments.getOrNull(2) != "releases" ||
            segments.size != 6 ||
            segments.any { it == "." || it == ".." }
        ) {
            fail("Release URL is not an immutable GitHub Release asset")
        }
        val tag = segments[4]
        // "latest" is rejected in any letter case.
        if (tag.isBlank() || tag.equals("latest", ignoreCase = true)) {
            fail("Mutable release tag is forbidden")
        }
    }

    private fun decodePublicKey(value: String): EdDSAPublicKey {
        // Strips PEM armor and all whitespace so both PEM text and bare Base64 are accepted.
        val base64 = value
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s+"), "")
        if (base64.isBlank()) fail("Pinned release public key is missing")
        // Tries the standard alphabet first, then the URL-safe one.
        val decoded = runCatching { Base64.getDecoder().decode(base64) }
            .getOrElse { runCatching { Base64.getUrlDecoder().decode(base64) }.getOrElse { fail("Pinned release public key is invalid") } }
        val rawKey = when (decoded.size) {
            32 -> decoded
            // DER-wrapped key: the raw 32-byte key follows a 12-byte prefix.
            44 -> decoded.copyOfRange(12, 44)
            else -> fail("Pinned release public key has an unexpected format")
        }
        return EdDSAPublicKey(
            EdDSAPublicKeySpec(rawKey, EdDSANamedCurveTable.getByName("Ed25519") as EdDSAParameterSpec),
        )
    }

    private fun decodeBase64Url(value: String): ByteArray {
        // Only 40 to 120 URL-safe characters with no padding are allowed; a 64-byte signature
        // encodes to 86 characters.
        if (!value.matches(SIGNATURE)) fail("Release signature encoding is invalid")
        val decoded = runCatching { Base64.getUrlDecoder().decode(value) }
            .getOrElse { fail("Release signature encoding is invalid") }
        // Re-encoding must reproduce the input, so strings with non-zero spare bits that decode to
        // the same bytes are refused.
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != value) {
            fail("Release signature encoding is not canonical")
        }
        return decoded
    }

    /**
     * Returns Nothing, so it can end elvis chains and when branches.
     */
    private fun fail(message: String): Nothing = throw ReleaseVerificationException(message)

    companion object {
        const val ANDROID_COMPONENT = "sysano-android"
        const val ARM64 = "arm64-v8a"
        const val CURRENT_RELEASE_KEY_ID = "release-2026-02"
        const val PREVIOUS_RELEASE_KEY_ID = "release-2026-01"
        const val LEGACY_MARKET_KEY_ID = "market-2026-01"
        const val MAX_PAYLOAD_BYTES = 128L * 1_024L * 1_024L
        const val MAX_MARKET_ASSET_BYTES = 4 * 1_024 * 1_024
        const val MAX_MARKET_PACKAGE_BYTES = 8L * 1_024L * 1_024L
        const val MAX_PRIVATE_PACKAGE_BYTES = 25L * 1_024L * 1_024L
        const val ELF_MACHINE_AARCH64 = 183

        private const val ELF_CLASS_64 = 2
        private const val ELF_LITTLE_ENDIAN = 1
        // Lowercase hex only; uppercase digests fail format checks.
        private val SHA256 = Regex("^[0-9a-f]{64}$")
        private val SIGNATURE = Regex("^[A-Za-z0-9_-]{40,120}$")
        private val SEMVER = Regex(
            "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:-[0-9A-Za-z.-]+)?$",
        )
        private val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$")
        private val MARKET_KEY_ID = Regex("^market-[A-Za-z0-9][A-Za-z0-9_.-]{2,47}$")
        private val RELEASE_KEY_IDS =
            setOf(PREVIOUS_RELEASE_KEY_ID, CURRENT_RELEASE_KEY_ID)
        private val TRUSTED_KEY_IDS = RELEASE_KEY_IDS + LEGACY_MARKET_KEY_ID
        private val V2_ROOT_KEYS =
            setOf("schemaVersion", "manifestId", "channel", "publishedAt", "releases", "signature")
        private val V1_ROOT_KEYS =
            setOf("schemaVersion", "version", "channel", "publishedAt", "releaseNotes", "minimumLoaderVersion", "assets", "signature")
        private val V2_ASSET_KEYS =
            setOf("component", "architecture", "packageFormat", "version", "releaseNotes", "minimumClientVersion", "downloadUrl", "sha256", "sizeBytes", "signatureAlgorithm", "signature")
        private val V1_ASSET_KEYS =
            setOf("architecture", "downloadUrl", "sha256", "sizeBytes", "signatureAlgorithm", "signature")
        // Maps each required component to its expected architecture and package format.
        private val PRODUCT_DESCRIPTORS = mapOf(
            "windows-loader" to ("windows-x64" to "pe32+"),
            "android-loader" to ("android-apk" to "apk"),
            "sysano-emulator" to ("x86_64" to "elf"),
            ANDROID_COMPONENT to (ARM64 to "elf"),
        )
    }
}
