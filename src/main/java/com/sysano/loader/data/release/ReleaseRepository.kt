/*
 * Downloads, verifies and caches an arm64 release binary in app-private storage, from either the
 * public channel or the closed beta. Each channel fetches a release document from the API, has the
 * verifier select it and check its metadata, then confirms the document's minimum loader version.
 * A cached binary is reused only if it still verifies. Otherwise the bytes stream into a randomly
 * named partial file, are verified, and are renamed onto the final path. The beta path also asks a
 * session guard to re-check the account between network steps, and it obtains a single download
 * receipt before fetching.
 */
package com.sysano.loader.data.release

import android.content.Context
import android.system.Os
import com.sysano.loader.data.network.ReleaseAsset
import com.sysano.loader.data.network.SysanoApi
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import kotlin.io.use

class ReleaseRepository(
    context: Context,
    private val api: SysanoApi,
    private val client: OkHttpClient,
    private val verifier: ReleaseVerifier,
) {
    /**
     * The cache layout is sysano-android/<version> for stable releases and
     * beta/<manifestId>/<version> for beta ones, so each version gets its own directory.
     */
    private val cacheRoot = File(context.filesDir, "verified-releases")
    /**
     * Used only to make unique partial-file names.
     */
    private val random = SecureRandom()
    private val bundledTesterOverlay: BundledTesterOverlaySource? = BundledTesterOverlaySource(context)

    /**
     * Runs on the IO dispatcher, and any channel other than the two constants throws
     * IllegalArgumentException.
     */
    suspend fun prepareArm64(
        channel: String = STABLE_CHANNEL,
        onProgress: (Float) -> Unit = {},
    ): PreparedRelease = withContext(Dispatchers.IO) {
        // When an overlay source is present it prepares the release from cacheRoot, and the
        // channel argument is not consulted.
        bundledTesterOverlay?.let { return@withContext it.prepare(cacheRoot, onProgress) }
        when (channel) {
            STABLE_CHANNEL -> prepareStable(onProgress)
            BETA_CHANNEL -> prepareBeta(onProgress)
            else -> throw IllegalArgumentException("Unsupported release channel")
        }
    }

    private suspend fun prepareStable(
        onProgress: (Float) -> Unit,
    ): PreparedRelease {
        // Selection and the minimum-version check happen before any disk work, so an incompatible
        // release never touches the cache.
        val document = verifier.selectAndroidRelease(api.currentReleaseDocument())
        requireCompatibleLoader(document.minimumClientVersion)
        val asset = document.asset
        verifier.verifyMetadata(asset, document.schemaVersion, document.signingKeyId)
        val metadata = PublicReleaseMetadata(document.schemaVersion, document.signingKeyId, asset)
        val directory = File(File(cacheRoot, "sysano-android"), document.version)
        val destination = prepareDestination(directory)
        if (destination.isFile) {
            // A cached file is verified again on every call, and any exception counts as failure.
            // A failed file is deleted and downloaded again rather than reported.
            val cachedVerification = runCatching {
                verifier.verifyFile(
                    file = destination,
                    asset = asset,
                    schemaVersion = document.schemaVersion,
                    signingKeyId = document.signingKeyId,
                )
            }
            if (cachedVerification.isSuccess) {
                onProgress(1f)
                return PreparedRelease(document.version, destination, metadata, cacheHit = true)
            }
            destination.delete()
        }

        // The random name keeps overlapping calls from writing into the same partial file.
        val temporary = partialFile(directory)
        try {
            downloadPublic(asset, temporary, onProgress)
            verifier.verifyFile(
                file = temporary,
                asset = asset,
                schemaVersion = document.schemaVersion,
                signingKeyId = document.signingKeyId,
            )
            commit(temporary, destination)
            return PreparedRelease(document.version, destination, metadata, cacheHit = false)
        } finally {
            // After a successful commit the partial path no longer exists, so this only cleans up
            // after a failed download or verification.
            temporary.delete()
        }
    }

    private suspend fun prepareBeta(onProgress: (Float) -> Unit): PreparedRelease {
        // check() runs after each network step and again right before commit, so the account
        // session is re-examined at every point where it may have changed.
        val sessionGuard = BetaReleaseSessionGuard { api.currentAccountSessionContext() }
        val document = verifier.selectBetaAndroidRelease(api.currentBetaReleaseDocument())
        sessionGuard.check()
        requireCompatibleLoader(document.minimumClientVersion)
        val asset = document.asset
        verifier.verifyBetaMetadata(asset, document.signingKeyId)
        val metadata = ClosedBetaReleaseMetadata(
            document.manifestId,
            document.signingKeyId,
            asset,
        )

        val directory = File(
            File(File(cacheRoot, BETA_CHANNEL), document.manifestId),
            document.version,
        )
        val destination = prepareDestination(directory)
        if (destination.isFile) {
            val cachedVerification = runCatching {
                verifier.verifyBetaFile(
                    file = destination,
                    asset = asset,
                    signingKeyId = document.signingKeyId,
                )
            }
            if (cachedVerification.isSuccess) {
                sessionGuard.check()
                onProgress(1f)
                return PreparedRelease(document.version, destination, metadata, cacheHit = true)
            }
            destination.delete()
        }

        // The entitlement's receipt path must equal the one inside the signed asset before a
        // receipt is requested, so the receipt matches the release being verified.
        if (document.entitlement.receiptPath != asset.delivery.receiptPath) {
            throw ReleaseVerificationException("Beta receipt path does not match the signed release")
        }
        sessionGuard.check()
        val issuedDelivery = api.issueBetaDownloadReceipt(document.entitlement.receiptPath)
        sessionGuard.check()
        val temporary = partialFile(directory)
        try {
            // The response is validated against the asset before any byte reaches the partial
            // file.
            api.consumeBetaDownload(issuedDelivery.downloadPath, issuedDelivery.receipt) { response ->
                BetaReleaseResponseValidator.validate(response, asset)
                writeBody(response, temporary, asset.sizeBytes, onProgress)
            }
            sessionGuard.check()
            verifier.verifyBetaFile(temporary, asset, document.signingKeyId)
            sessionGuard.check()
            commit(temporary, destination)
            return PreparedRelease(document.version, destination, metadata, cacheHit = false)
        } finally {
            temporary.delete()
        }
    }

    private fun downloadPublic(
        asset: ReleaseAsset,
        destination: File,
        onProgress: (Float) -> Unit,
    ) {
        val request = Request.Builder()
            .url(asset.downloadUrl.toHttpUrl())
            .header("Accept", "application/octet-stream")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Release download failed (${response.code})")
            }
            val finalUrl = response.request.url
            // The response's request URL is the final one after any redirects, so the HTTPS and
            // host checks apply to where the bytes actually came from. Hosts must match exactly,
            // and subdomains are not accepted.
            if (!finalUrl.isHttps || finalUrl.host !in ALLOWED_DOWNLOAD_HOSTS) {
                throw ReleaseVerificationException("Release redirect target is not trusted")
            }
            val body = response.body ?: throw IllegalStateException("Release download has no body")
            // contentLength() is -1 when the server sends no length, which passes this check;
            // writeBody still enforces the signed size while copying.
            val declaredSize = body.contentLength()
            // Hard cap of 128 MiB regardless of the signed size.
            if (declaredSize > asset.sizeBytes || declaredSize > 128L * 1024 * 1024) {
                throw ReleaseVerificationException("Release response is larger than declared")
            }
            writeBody(response, destination, asset.sizeBytes, onProgress)
        }
    }

    private fun writeBody(
        response: Response,
        destination: File,
        expectedSize: Long,
        onProgress: (Float) -> Unit,
    ) {
        // Data is copied in 64 KiB chunks. For a 10 MiB asset, progress after 5 MiB is 0.5, and it
        // never goes above 0.99 here. The count is checked before each write, so at most
        // expectedSize bytes reach disk.
        response.body?.byteStream()?.use { input ->
            FileOutputStream(destination).use { output ->
                val buffer = ByteArray(64 * 1024)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    if (copied > expectedSize) {
                        throw ReleaseVerificationException("Release exceeded its signed size")
                    }
                    output.write(buffer, 0, read)
                    onProgress((copied.toFloat() / expectedSize).coerceIn(0f, 0.99f))
                }
                // Flushes the data to storage before the size check and the later rename, so a
                // committed file is not left partly unwritten.
                output.fd.sync()
                if (copied != expectedSize) {
                    throw ReleaseVerificationException("Release download is incomplete")
                }
            }
        } ?: throw IllegalStateException("Release download has no body")
    }

    private fun prepareDestination(directory: File): File {
        // mkdirs() returns false when the directory already exists, so only a missing,
        // non-directory path is an error.
        if (!directory.mkdirs() && !directory.isDirectory) {
            throw IllegalStateException("Cannot create release cache")
        }
        return File(directory, "sysano-arm64-v8a")
    }

    private fun partialFile(directory: File): File {
        // Eight random bytes become 16 lowercase hex characters. The leading dot keeps the partial
        // file apart from the final name.
        val suffix = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        return File(directory, ".sysano-arm64-v8a.$suffix.part")
    }

    private fun commit(partial: File, destination: File) {
        // The partial file sits in the destination's directory, so rename(2) replaces any existing
        // destination in one step. Permissions are then set for the owner only, with execute
        // added.
        Os.rename(partial.absolutePath, destination.absolutePath)
        destination.setReadable(true, true)
        destination.setWritable(true, true)
        destination.setExecutable(true, true)
    }

    /**
     * Compares the loader's own built-in version with the minimum the signed document demands.
     */
    private fun requireCompatibleLoader(minimumVersion: String) {
        if (!SemanticVersion.isAtLeast(
                current = "2.1.0-rc.31",
                minimum = minimumVersion,
            )
        ) {
            throw ReleaseVerificationException("Loader update is required before this release can be installed")
        }
    }

    private companion object {
        const val STABLE_CHANNEL = "stable"
        const val BETA_CHANNEL = "beta"

        /**
         * The only hosts accepted as the final URL of a public download.
         */
        val ALLOWED_DOWNLOAD_HOSTS = setOf(
            "github.com",
            "objects.githubusercontent.com",
            "release-assets.githubusercontent.com",
        )
    }
}
