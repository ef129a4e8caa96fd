/*
 * Checks a server-sent Entitled Beta release document before any of its releases is used, and
 * picks out the arm64 Android Overlay release. verify compares raw JSON key sets against fixed
 * sets and checks the Ed25519 signature over the canonical manifest without its signature block.
 * It then runs verifyRelease on each signed release and cross-checks each unsigned entitled asset
 * against the signed release of the same component. select calls verify first and only then reads
 * typed values. Key lookup, signature checking and decoding, canonical JSON and URL checks are
 * injected as functions, and every rejection is raised by fail.
 */
package com.sysano.loader.data.release

import com.sysano.loader.data.network.ClosedBetaProductReleaseV1
import com.sysano.loader.data.network.EntitledReleaseAssetV1
import com.sysano.loader.data.network.EntitledReleaseDocument
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import net.i2p.crypto.eddsa.EdDSAPublicKey

/**
 * Verifies Entitled Beta manifests and the signed Closed Beta release set they carry.
 */
class ClosedBetaReleaseVerifier(
    private val trustedPublicKey: (String) -> EdDSAPublicKey,
    private val signatureVerifier: (ByteArray, ByteArray, EdDSAPublicKey) -> Boolean,
    private val signatureDecoder: (String) -> ByteArray,
    private val canonicalJson: (JsonElement) -> String,
    private val immutableUrlVerifier: (String) -> Unit,
) {
    /**
     * Verifies the manifest and selects the signed Android Overlay release with its entitled asset.
     *
     * @param document Signed Entitled Beta manifest and normalized application view.
     * @return Verified Android Overlay release and its matching entitled asset.
     * @throws ReleaseVerificationException if the manifest is malformed or any authenticity boundary fails.
     */
    fun select(document: EntitledReleaseDocument): VerifiedBetaAndroidRelease {
        // verify guarantees exactly one signed release per component and exactly one entitled
        // asset per Overlay component, so both single calls below find exactly one match.
        verify(document)
        val manifest = document.value
        val signedRelease = manifest.manifest.releases.single {
            it.component == "sysano-android" && it.architecture == "arm64-v8a"
        }
        val wrapperAsset = manifest.assets.single {
            it.component == "sysano-android" && it.architecture == "arm64-v8a"
        }
        // The key id is the one whose Ed25519 signature over the manifest verify has already
        // accepted.
        return VerifiedBetaAndroidRelease(
            manifest.manifestId,
            signedRelease.version,
            signedRelease.minimumClientVersion,
            manifest.manifest.signature.keyId,
            signedRelease,
            wrapperAsset,
        )
    }

    /**
     * Verifies the root shape, signature, complete component set, and per-asset authorization references.
     *
     * @param document Network manifest and raw JSON evidence required for signature verification.
     * @return Normally completes after every boundary succeeds.
     * @throws ReleaseVerificationException if the server-controlled response must be rejected.
     */
    fun verify(document: EntitledReleaseDocument) {
        val value = document.value
        val raw = document.raw
        // Key sets are compared for equality, so an extra root field is rejected as well as a
        // missing one.
        if (raw.keys != ENTITLED_ROOT_KEYS ||
            value.schemaVersion != 1 ||
            value.channel != "beta" ||
            !SAFE_ID.matches(value.manifestId) ||
            !isInstant(value.publishedAt)
        ) fail("Entitled Beta manifest shape is invalid")
        // fail returns Nothing, so it can end an elvis chain; a field of the wrong JSON type fails
        // here as if it were missing.
        val rawManifest = raw["manifest"] as? JsonObject ?: fail("Closed Beta manifest is missing")
        val rawAssets = raw["assets"] as? JsonArray ?: fail("Entitled Beta assets are missing")
        val manifest = value.manifest
        // The inner manifest must repeat the outer manifestId, and the raw and typed asset arrays
        // must have equal length so the later zip pairs every asset.
        if (manifest.schemaVersion != 1 || manifest.channel != "beta" ||
            manifest.manifestId != value.manifestId || !isInstant(manifest.publishedAt) ||
            rawManifest.keys != CLOSED_BETA_ROOT_KEYS || rawAssets.size != value.assets.size
        ) fail("Closed Beta manifest shape is invalid")

        // The key is looked up by the id named in the typed manifest; the raw signature object
        // must hold exactly algorithm, keyId and value.
        val key = trustedPublicKey(value.manifest.signature.keyId)
        val rawSignature = rawManifest["signature"] as? JsonObject ?: fail("Closed Beta manifest signature is missing")
        if (rawSignature.keys != SIGNATURE_KEYS || manifest.signature.algorithm != "Ed25519") {
            fail("Closed Beta manifest uses an untrusted signing key")
        }
        // The signature covers the manifest without its own signature block.
        val unsignedManifest = JsonObject(rawManifest.filterKeys { it != "signature" })
        // The signed bytes come from the raw JSON object, so the check covers what the server sent
        // rather than a re-serialization of the typed values.
        val signature = signatureDecoder(manifest.signature.value)
        if (!signatureVerifier(
                canonicalJson(unsignedManifest).encodeToByteArray(),
                signature,
                key,
            )
        ) fail("Closed Beta manifest signature is invalid")

        val rawReleases = rawManifest["releases"] as? JsonArray ?: fail("Closed Beta releases are missing")
        // Both the typed and raw release arrays need exactly DESCRIPTORS.size entries, four, so
        // zip pairs them one to one by index.
        if (manifest.releases.size != DESCRIPTORS.size || rawReleases.size != manifest.releases.size) {
            fail("Closed Beta component set is incomplete")
        }
        val signedByComponent = LinkedHashMap<String, ClosedBetaProductReleaseV1>()
        // Each typed release is paired with the raw object at the same index; a non-null result
        // from put means two releases named the same component.
        manifest.releases.zip(rawReleases).forEach { (asset, element) ->
            verifyRelease(asset, element as? JsonObject ?: fail("Closed Beta release is not an object"), key)
            if (signedByComponent.put(asset.component, asset) != null) {
                fail("Closed Beta release component is duplicated")
            }
        }
        // Four unique components whose names equal DESCRIPTORS' keys means each descriptor appears
        // exactly once.
        if (signedByComponent.keys != DESCRIPTORS.keys) fail("Closed Beta component set is incomplete")
        // verifyRelease forces receipt delivery for exactly the two Overlay components, so two
        // asset ids are expected and they must differ.
        val signedReceiptAssetIds = manifest.releases.mapNotNull {
            if (it.delivery.kind == "receipt") it.delivery.assetId else null
        }
        if (signedReceiptAssetIds.size != OVERLAY_COMPONENTS.size ||
            signedReceiptAssetIds.toSet().size != signedReceiptAssetIds.size
        ) fail("Closed Beta asset identifiers must be unique")

        // The entitled asset list must contain exactly two entries, one per Overlay component.
        if (value.assets.size != OVERLAY_COMPONENTS.size) fail("Entitled Beta Overlay pair is incomplete")
        val wrapperByComponent = LinkedHashMap<String, EntitledReleaseAssetV1>()
        value.assets.zip(rawAssets).forEach { (asset, element) ->
            val rawAsset = element as? JsonObject ?: fail("Entitled Beta asset is not an object")
            // Multiplication binds before the range, so sizes run from 64 to 134,217,728 bytes;
            // the digest must be 64 lowercase hex characters.
            if (rawAsset.keys != ENTITLED_ASSET_KEYS || asset.component !in OVERLAY_COMPONENTS ||
                !SAFE_ID.matches(asset.assetId) || !SEMVER.matches(asset.version) ||
                asset.sizeBytes !in 64..128L * 1024L * 1024L || !SHA256.matches(asset.sha256) ||
                !RECEIPT_PATH.matches(asset.receiptPath)
            ) fail("Entitled Beta asset metadata is invalid")
            val descriptor = DESCRIPTORS.getValue(asset.component)
            // receiptPath must be built from this asset's own id, e.g. assetId abc123 gives
            // /v2/releases/assets/abc123/receipt; a second asset for the same component fails the
            // put.
            if (asset.architecture != descriptor.first ||
                asset.receiptPath != "/v2/releases/assets/${asset.assetId}/receipt" ||
                wrapperByComponent.put(asset.component, asset) != null
            ) fail("Entitled Beta asset identity is invalid")
            // The unsigned wrapper fields are accepted only when every one of them equals the
            // signed release of the same component.
            val signed = signedByComponent[asset.component] ?: fail("Entitled Beta asset has no signed release")
            if (signed.delivery.kind != "receipt" ||
                signed.delivery.assetId != asset.assetId ||
                signed.delivery.receiptPath != asset.receiptPath ||
                signed.architecture != asset.architecture ||
                signed.version != asset.version ||
                signed.sizeBytes != asset.sizeBytes ||
                signed.sha256 != asset.sha256
            ) fail("Entitled Beta asset does not match the signed manifest")
        }
        // Two assets with distinct Overlay component names must together cover both Overlay names.
        if (wrapperByComponent.keys != OVERLAY_COMPONENTS) fail("Entitled Beta Overlay pair is incomplete")
    }

    /**
     * Verifies one signed Android Overlay release against the trusted key named by [signingKeyId].
     *
     * @param asset Signed Android Overlay release metadata.
     * @param signingKeyId Key identifier from the authenticated manifest.
     * @throws ReleaseVerificationException if the Android-specific signed fields or the signature are invalid.
     */
    fun verifyMetadata(asset: ClosedBetaProductReleaseV1, signingKeyId: String) {
        // Checks the sysano-android fields directly rather than through DESCRIPTORS and without
        // raw JSON, so no key sets are compared here; the size must be at least 64 bytes.
        if (asset.component != "sysano-android" || asset.architecture != "arm64-v8a" ||
            asset.packageFormat != "elf" || asset.certificateSha256 != null ||
            asset.delivery.kind != "receipt" || asset.delivery.downloadUrl != null ||
            asset.delivery.assetId?.let { SAFE_ID.matches(it) } != true ||
            asset.delivery.receiptPath?.let { RECEIPT_PATH.matches(it) } != true ||
            asset.delivery.receiptPath != "/v2/releases/assets/${asset.delivery.assetId}/receipt" ||
            !SEMVER.matches(asset.version) || !SEMVER.matches(asset.minimumClientVersion) ||
            asset.releaseNotes.length > MAX_RELEASE_NOTES_LENGTH ||
            asset.sizeBytes !in 64..128L * 1024L * 1024L || !SHA256.matches(asset.sha256) ||
            asset.signatureAlgorithm != "Ed25519"
        ) fail("Closed Beta Android release metadata is invalid")
        // The key is resolved here from signingKeyId rather than passed in; the signed bytes are
        // the same ones verifyRelease checks.
        if (!signatureVerifier(signatureInput(asset), signatureDecoder(asset.signature), trustedPublicKey(signingKeyId))) {
            fail("Closed Beta Android release signature is invalid")
        }
    }

    /**
     * Builds the newline-separated Ed25519 signature input for a release.
     *
     * @param asset Release metadata to sign or verify.
     * @return UTF-8 bytes covered by the release signature.
     */
    fun signatureInput(asset: ClosedBetaProductReleaseV1): ByteArray {
        // Fields are written in a fixed order, one per line, with the last field unterminated. For
        // a receipt release the lines are the prefix, sysano-android, arm64-v8a, elf, the version,
        // the size, the digest, receipt, the asset id, its receipt path, then '-' for the absent
        // certificate digest.
        val delivery = asset.delivery
        return buildString {
            append("SysaNoEntitledReleaseAssetV1\n")
            append(asset.component).append('\n')
            append(asset.architecture).append('\n')
            append(asset.packageFormat).append('\n')
            append(asset.version).append('\n')
            append(asset.sizeBytes).append('\n')
            append(asset.sha256).append('\n')
            append(delivery.kind).append('\n')
            // Receipt deliveries contribute asset id and path; other kinds contribute the download
            // URL plus a '-' placeholder, so both shapes yield the same line count.
            if (delivery.kind == "receipt") {
                append(delivery.assetId).append('\n')
                append(delivery.receiptPath).append('\n')
            } else {
                append(delivery.downloadUrl).append('\n')
                append("-\n")
            }
            // '-' stands for an absent certificate digest; only android-loader carries one.
            append(asset.certificateSha256 ?: "-")
        }.encodeToByteArray()
    }

    /**
     * Checks one signed release against its descriptor, raw key set, delivery shape and signature;
     * verify calls it for every release in array order.
     */
    private fun verifyRelease(
        asset: ClosedBetaProductReleaseV1,
        raw: JsonObject,
        signingKey: EdDSAPublicKey,
    ) {
        // Each descriptor Triple holds architecture, package format and delivery kind, in that
        // order.
        val descriptor = DESCRIPTORS[asset.component] ?: fail("Unknown Closed Beta component")
        // Only android-loader's raw object must include certificateSha256; for every other
        // component that key must be absent from the raw JSON.
        val expectedKeys = if (asset.component == "android-loader") ASSET_KEYS + "certificateSha256" else ASSET_KEYS
        // Signed releases here allow sizes from 2 bytes up to 134,217,728.
        if (raw.keys != expectedKeys || asset.architecture != descriptor.first ||
            asset.packageFormat != descriptor.second || asset.delivery.kind != descriptor.third ||
            !SEMVER.matches(asset.version) || !SEMVER.matches(asset.minimumClientVersion) ||
            asset.releaseNotes.length > MAX_RELEASE_NOTES_LENGTH ||
            asset.sizeBytes !in 2..128L * 1024L * 1024L || !SHA256.matches(asset.sha256) ||
            asset.signatureAlgorithm != "Ed25519"
        ) fail("Closed Beta release metadata is invalid")
        if (asset.component == "android-loader") {
            val fingerprint = asset.certificateSha256
            if (fingerprint == null || !SHA256.matches(fingerprint)) fail("Android Loader certificate is invalid")
        } else if (asset.certificateSha256 != null) {
            fail("Unexpected certificate digest in Closed Beta release")
        }
        val rawDelivery = raw["delivery"] as? JsonObject ?: fail("Closed Beta delivery is invalid")
        // The kind already matched the descriptor above, so only public and receipt are reachable
        // here.
        when (asset.delivery.kind) {
            "public" -> {
                if (rawDelivery.keys != PUBLIC_DELIVERY_KEYS || asset.delivery.assetId != null ||
                    asset.delivery.receiptPath != null
                ) fail("Closed Beta public delivery is invalid")
                // The verifier's result is not inspected, so it can reject a URL only by throwing.
                immutableUrlVerifier(asset.delivery.downloadUrl ?: fail("Closed Beta public delivery is invalid"))
            }
            "receipt" -> {
                val assetId = asset.delivery.assetId
                val path = asset.delivery.receiptPath
                // The path must be built from this same asset id, which ties RECEIPT_PATH's looser
                // id segment to SAFE_ID's rule that the id starts with a letter or digit.
                if (rawDelivery.keys != RECEIPT_DELIVERY_KEYS || asset.delivery.downloadUrl != null ||
                    assetId?.let { SAFE_ID.matches(it) } != true ||
                    path?.let { RECEIPT_PATH.matches(it) } != true ||
                    path != "/v2/releases/assets/$assetId/receipt"
                ) fail("Closed Beta receipt delivery is invalid")
            }
            else -> fail("Closed Beta delivery kind is invalid")
        }
        // The per-release signature uses the manifest key, so releases and manifest must be signed
        // under the same key id.
        if (!signatureVerifier(signatureInput(asset), signatureDecoder(asset.signature), signingKey)) {
            fail("Closed Beta release signature is invalid")
        }
    }

    /**
     * The string must be in the ISO-8601 instant form Instant.parse accepts; any parse failure
     * yields false instead of propagating.
     */
    private fun isInstant(value: String): Boolean = runCatching { Instant.parse(value) }.isSuccess

    /**
     * Every rejection goes through here, so callers see one exception type carrying a fixed
     * message.
     */
    private fun fail(message: String): Nothing = throw ReleaseVerificationException(message)

    private companion object {
        // 3 to 64 characters; the first is a letter or digit, the rest letters, digits, underscore
        // or hyphen.
        private val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$")
        // Major.minor.patch without leading zeros plus an optional prerelease; build metadata
        // after + is not accepted. For example 1.2.0-beta.1 matches and 01.2.0 does not.
        private val SEMVER = Regex("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:-[0-9A-Za-z.-]+)?$")
        private val SHA256 = Regex("^[0-9a-f]{64}$")
        private val RECEIPT_PATH = Regex("^/v2/releases/assets/[A-Za-z0-9_-]{3,64}/receipt$")
        const val MAX_RELEASE_NOTES_LENGTH = 4_000
        // Root keys of the unsigned entitled document, which wraps the signed manifest and the
        // asset list.
        private val ENTITLED_ROOT_KEYS = setOf("schemaVersion", "channel", "manifestId", "publishedAt", "manifest", "assets")
        private val CLOSED_BETA_ROOT_KEYS = setOf("schemaVersion", "manifestId", "channel", "publishedAt", "releases", "signature")
        private val SIGNATURE_KEYS = setOf("algorithm", "keyId", "value")
        private val ENTITLED_ASSET_KEYS = setOf("assetId", "component", "architecture", "version", "sizeBytes", "sha256", "receiptPath")
        private val ASSET_KEYS = setOf(
            "component", "architecture", "packageFormat", "version", "releaseNotes", "minimumClientVersion",
            "sha256", "sizeBytes", "signatureAlgorithm", "signature", "delivery",
        )
        private val PUBLIC_DELIVERY_KEYS = setOf("kind", "downloadUrl")
        private val RECEIPT_DELIVERY_KEYS = setOf("kind", "assetId", "receiptPath")
        // Maps each component name to its required architecture, package format and delivery kind;
        // its four keys define the complete release set.
        private val DESCRIPTORS = mapOf(
            "windows-loader" to Triple("windows-x64", "pe32+", "public"),
            "android-loader" to Triple("android-apk", "apk", "public"),
            "sysano-emulator" to Triple("x86_64", "elf", "receipt"),
            "sysano-android" to Triple("arm64-v8a", "elf", "receipt"),
        )
        // Only these two components have entitled assets and receipt delivery.
        private val OVERLAY_COMPONENTS = setOf("sysano-emulator", "sysano-android")
    }
}
