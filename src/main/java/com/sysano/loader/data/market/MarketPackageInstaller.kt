/*
 * Downloads a market package, or takes a redeemed private one, then verifies and adapts it and
 * hands it to a bridge process to import and apply, checking the bridge's read-back before it
 * reports success. Both public entry points share one mutex and end in installAdapted. That method
 * opens a bridge session, checks capabilities, copies image assets and the manifest into a
 * root-owned inbox through root shell commands, then sends import, an optional skin preflight and
 * apply commands. Bridge answers go through success and strict payload readers, so a missing or
 * malformed field aborts with MarketApplyException. Failing media are dropped, and staged files
 * are always removed.
 */
package com.sysano.loader.data.market

import android.content.Context
import com.topjohnwu.superuser.Shell
import com.sysano.loader.bridge.BridgeClient
import com.sysano.loader.bridge.BridgeResponse
import com.sysano.loader.bridge.BridgeSessionStore
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.RedeemedPrivatePackage
import com.sysano.loader.data.release.ReleaseVerificationException
import com.sysano.loader.data.release.ReleaseVerifier
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds no per-install state besides the mutex, so one instance can serve every install; each call
 * stages under its own transport id and cleans up before it returns.
 */
class MarketPackageInstaller(
    context: Context,
    private val http: OkHttpClient,
    private val json: Json,
    private val verifier: ReleaseVerifier
) {
    /**
     * Each install gets a subdirectory named by its transport id, which installAdapted empties at
     * the start and deletes at the end.
     */
    private val cacheRoot = File(context.cacheDir, "market-apply")
    private val adapter = MarketPackageAdapter(json)
    /**
     * Makes apply and applyPrivate run one at a time, because both reuse the cache root, the
     * shared bridge inbox and fixed remote file names that a parallel install could overwrite or
     * delete.
     */
    private val mutex = Mutex()

    /**
     * Reports DOWNLOADING and VERIFYING here; installAdapted reports the later phases, so a caller
     * sees them in order and the last phase seen shows where a failure happened.
     */
    suspend fun apply(
        listing: MarketListing,
        progress: (MarketApplyPhase) -> Unit
    ): MarketApplyResult = mutex.withLock {
        // Runs before any network access, so an unsupported listing fails without downloading
        // anything.
        MarketCompatibilityPolicy.requireSupported(
            compatibility = listing.compatibility,
            appVersion = "2.1.0-rc.31"
        )
        // A listing without a package descriptor cannot be installed and is rejected before
        // download.
        val descriptor = listing.packageInfo ?: throw MarketApplyException(
            "\u0423 \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u0438 \u043d\u0435\u0442 \u043f\u0430\u043a\u0435\u0442\u0430 \u0434\u043b\u044f \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438"
        )
        progress(MarketApplyPhase.DOWNLOADING)
        // The package is capped at 8_388_608 bytes (8 MiB), and its size must equal the
        // descriptor's sizeBytes when that is non-null.
        val rawBytes = download(
            url = descriptor.downloadUrl,
            maxBytes = 8_388_608L,
            expectedSize = descriptor.sizeBytes
        )
        progress(MarketApplyPhase.VERIFYING)
        // Verification runs on the raw downloaded bytes before adapting, so the adapter only ever
        // sees verified input.
        verifier.verifyMarketPackage(rawBytes, descriptor)
        val adapted = adapter.adapt(listing, rawBytes)
        // The transport id joins listing id and version, for example id "neon" and version 3 give
        // "neon-v3". It must match SAFE_LEAF or installAdapted throws IllegalArgumentException.
        installAdapted(adapted, "${listing.id}-v${listing.version}", progress)
    }

    /**
     * Skips download and size checks, because the redeemed value already carries the package; it
     * reports VERIFYING first and goes straight to install.
     */
    suspend fun applyPrivate(
        value: RedeemedPrivatePackage,
        progress: (MarketApplyPhase) -> Unit
    ): MarketApplyResult = mutex.withLock {
        progress(MarketApplyPhase.VERIFYING)
        verifier.verifyPrivatePackage(value)
        val adapted = adapter.adaptPrivate(value)
        verifier.verifyPrivatePackage(value)
        // Uses "private-" plus the package id as transport id, so private installs stage under
        // names apart from market ones.
        installAdapted(adapted, "private-${value.packageId}", progress)
    }

    /**
     * Opens a bridge session and stages, imports, applies and confirms the package, in that order.
     * The session is closed by use and the staged files are removed in finally, on success or on
     * any exception. The result reports whether optional media had to be dropped.
     */
    private suspend fun installAdapted(
        adapted: AdaptedMarketPackage,
        transportId: String,
        onProgress: (MarketApplyPhase) -> Unit
    ): MarketApplyResult {
        // Bounds the id to 2 to 128 characters from letters, digits, '_', '.' and '-'. It becomes
        // a local directory name and part of a remote file name that is put unquoted into shell
        // commands.
        require(SAFE_LEAF.matches(transportId))
        // A null session means no running bridge, so nothing is staged or sent.
        val session = BridgeSessionStore.open(json) ?: throw MarketApplyException(
            "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 SysaNo \u0432\u043e \u0432\u043a\u043b\u0430\u0434\u043a\u0435 DLC"
        )
        return session.use {
            // Starts as the adapted package and is replaced by a copy without optional media if
            // staging an asset fails; later steps use whichever is current.
            var current = adapted
            // Kept apart from current so cleanup also removes assets that were staged before media
            // were dropped.
            val originalAssets = current.assets
            var mediaSkipped = false
            // Each requireCurrent call aborts if the bridge restarted and a newer session
            // generation took over, so commands never go to a bridge other than the one checked
            // here.
            requireCurrent(session.generation)
            val status = success(
                response = session.client.status(),
                fallback = "SysaNo Bridge \u043d\u0435 \u0433\u043e\u0442\u043e\u0432"
            )
            // Any kind other than "theme" is held to the skin capability check.
            if (current.kind == "theme") requireThemeCapability(status) else requireSkinCapabilities(status)

            val cacheDirectory = File(cacheRoot, transportId)
            // Start from an empty staging directory
            withContext(Dispatchers.IO) {
                // Removes leftovers from an earlier run with the same transport id, so they are
                // never staged again.
                cacheDirectory.deleteRecursively()
                cacheDirectory.mkdirs()
            }
            // The bridge receives the manifest under a ".part" name, and the import command names
            // that file. With a 120-character transport id this gives 130 characters, which fails
            // SAFE_LEAF in stageFile.
            val remoteManifest = "$transportId.json.part"
            try {
                onProgress(MarketApplyPhase.IMPORTING)
                try {
                    // Only download, verification and image checks inside stageAssets become
                    // OptionalMediaException; inbox or copy failures still abort the whole
                    // install.
                    stageAssets(cacheDirectory, current.assets)
                } catch (failure: OptionalMediaException) {
                    // Removes any asset copies already placed in the inbox before retrying without
                    // media, so no half-staged media stay behind.
                    cleanupRemote(remoteManifest, originalAssets)
                    current = adapter.withoutOptionalMedia(current)
                    mediaSkipped = true
                }
                val manifest = File(cacheDirectory, "$transportId.json")
                // The manifest is written after asset staging, so it holds the media-stripped
                // package bytes when media were dropped.
                manifest.writeBytes(current.bytes)
                stageFile(manifest, remoteManifest)
                // Checked again because staging through root shell commands can take many seconds,
                // during which the bridge may restart.
                requireCurrent(session.generation)

                val imported = success(
                    response = session.client.command(
                        name = "import",
                        timeoutMillis = 60_000,
                        payload = buildJsonObject {
                            put("fileName", remoteManifest)
                            put("kind", current.kind)
                            put("sha256", current.sha256)
                        }
                    ),
                    fallback = "SysaNo \u043d\u0435 \u0438\u043c\u043f\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u043b \u043f\u0430\u043a\u0435\u0442"
                )
                // Fails when the bridge reports any id other than the one sent, or when the id is
                // missing, since string throws on a missing key.
                if (string(imported.payload, "id") != current.packageId) {
                    throw MarketApplyException(
                        "SysaNo \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u043b \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u0430\u043a\u0435\u0442"
                    )
                }
                if (current.kind == "theme") {
                    // Themes are held to the exact stored hash right after import; skins have
                    // theirs checked later, in the receipt.
                    if (string(imported.payload, "storedSha256") != current.sha256) {
                        throw MarketApplyException(
                            "SysaNo \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u043b \u0442\u0435\u043c\u0443 \u0441 \u0434\u0440\u0443\u0433\u0438\u043c SHA-256"
                        )
                    }
                }
                if (current.kind == "skin") {
                    // Runs only for skins and must pass before the apply command, so an inventory
                    // shortfall stops the install before anything is changed.
                    preflightSkin(session.client, current, onProgress)
                }

                onProgress(MarketApplyPhase.APPLYING)
                val applied = success(
                    response = session.client.command(
                        name = "apply",
                        timeoutMillis = 12_000,
                        payload = buildJsonObject {
                            put("id", current.packageId)
                            put("kind", current.kind)
                            // Asks for mode "all"; parseSkinReceipt still accepts a receipt whose
                            // mode is "available".
                            put("mode", "all")
                            put("expectedSha256", current.sha256)
                        }
                    ),
                    fallback = "SysaNo \u043d\u0435 \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u043b \u043f\u0430\u043a\u0435\u0442"
                )
                onProgress(MarketApplyPhase.CONFIRMING)
                // Checked before reading the final status, so the confirmation comes from the same
                // session that applied the package.
                requireCurrent(session.generation)
                val finalStatus = success(
                    response = session.client.status(),
                    fallback = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043f\u0440\u0438\u043c\u0435\u043d\u0451\u043d\u043d\u044b\u0439 \u043f\u0430\u043a\u0435\u0442"
                )
                // The final status is read separately from the apply answer, so confirmation
                // compares the bridge's current state against what it said it applied.
                if (current.kind == "theme") confirmTheme(finalStatus, current)
                else confirmSkin(applied.payload, finalStatus, current)
                // Returns from the use block; the finally below still runs before the session
                // closes.
                return@use MarketApplyResult(
                    packageId = current.packageId,
                    kind = current.kind,
                    optionalMediaSkipped = mediaSkipped
                )
            } finally {
                // Uses the original asset list, so asset copies are removed even when current has
                // dropped them. It swallows its own failures, so it cannot replace an exception
                // from the try block.
                cleanupRemote(remoteManifest, originalAssets)
                withContext(Dispatchers.IO) { cacheDirectory.deleteRecursively() }
            }
        }
    }

    /**
     * Reports PREFLIGHT and asks the bridge whether the inventory can take the skin. It throws in
     * two cases, both before apply is sent: something is needed but nothing is available, or the
     * bridge asks for confirmation.
     */
    private suspend fun preflightSkin(
        client: BridgeClient,
        adapted: AdaptedMarketPackage,
        onProgress: (MarketApplyPhase) -> Unit
    ) {
        onProgress(MarketApplyPhase.PREFLIGHT)
        val preflight = success(
            response = client.command(
                name = "preflight",
                payload = buildJsonObject { put("id", adapted.packageId) },
                timeoutMillis = 12_000
            ),
            fallback = "SysaNo \u043d\u0435 \u0441\u043c\u043e\u0433 \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c"
        )
        val needed = nonNegativeLong(preflight.payload, "needed")
        val available = nonNegativeLong(preflight.payload, "available")
        // For example needed 4 and available 0 throws here, while needed 4 and available 2 falls
        // through to the confirmation flag.
        if (needed > 0L && available == 0L) {
            throw MarketApplyException(
                "\u0412 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u0435 \u043d\u0435\u0442 \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0438\u0445 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043e\u0432 \u0434\u043b\u044f \u044d\u0442\u043e\u0433\u043e \u043a\u043e\u043d\u0444\u0438\u0433\u0430"
            )
        }
        if (boolean(preflight.payload, "requiresConfirmation")) {
            // A missing or negative count fails through nonNegativeLong instead of showing a wrong
            // number in the message.
            val missing = nonNegativeLong(preflight.payload, "missing")
            throw MarketApplyException(
                "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043e\u0432 \u0434\u043b\u044f \u043f\u043e\u043b\u043d\u043e\u0433\u043e \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u044f ($missing). " +
                    "\u041a\u043e\u043d\u0444\u0438\u0433 \u043d\u0435 \u0431\u044b\u043b \u0438\u0437\u043c\u0435\u043d\u0451\u043d"
            )
        }
    }

    /**
     * Requires a capabilities object whose skinApplyReceipt and skinRestorePoints are both at
     * least 1. A missing or non-numeric value counts as 0, so an older bridge without these fields
     * is rejected.
     */
    private fun requireSkinCapabilities(status: BridgeResponse) {
        val capabilities = status.payload["capabilities"] as? JsonObject ?: throw MarketApplyException(
            "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 SysaNo: \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u044b\u0439 Overlay \u043d\u0435 " +
                "\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0435 \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0441\u043a\u0438\u043d\u043e\u0432"
        )
        val receipt = (capabilities["skinApplyReceipt"] as? JsonPrimitive)?.longOrNull ?: 0L
        val restorePoints = (capabilities["skinRestorePoints"] as? JsonPrimitive)?.longOrNull ?: 0L
        if (receipt < 1L || restorePoints < 1L) {
            throw MarketApplyException(
                "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 SysaNo: \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u044b\u0439 Overlay \u043d\u0435 " +
                    "\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0435 \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0441\u043a\u0438\u043d\u043e\u0432"
            )
        }
    }

    /**
     * Confirms a skin install in three checks. Capabilities must still hold after apply, the
     * recovery state must be "clean", and the receipt from the apply answer must equal the
     * activeSkin receipt in the final status.
     */
    private fun confirmSkin(
        appliedPayload: JsonObject,
        status: BridgeResponse,
        adapted: AdaptedMarketPackage
    ) {
        // Rechecked on the final status, because the bridge might have restarted and changed its
        // capabilities since the first status check.
        requireSkinCapabilities(status)
        val applied = parseSkinReceipt(appliedPayload, adapted)
        val activePayload = status.payload["activeSkin"] as? JsonObject ?: throw MarketApplyException(
            "SysaNo \u043d\u0435 \u0432\u0435\u0440\u043d\u0443\u043b \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u0430\u043a\u0442\u0438\u0432\u043d\u043e\u0433\u043e \u043a\u043e\u043d\u0444\u0438\u0433\u0430"
        )
        // Both receipts are parsed with the same rules, so each must name this package and hash on
        // its own before they are compared.
        val active = parseSkinReceipt(activePayload, adapted)
        val recovery = status.payload["recovery"] as? JsonObject ?: throw MarketApplyException(
            "SysaNo \u043d\u0435 \u0432\u0435\u0440\u043d\u0443\u043b \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"
        )
        if ((recovery["state"] as? JsonPrimitive)?.contentOrNull != "clean") {
            throw MarketApplyException(
                "SysaNo \u043d\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u044e \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u044f; " +
                    "\u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0418\u0441\u0442\u043e\u0440\u0438\u044e \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439"
            )
        }
        // Data-class equality compares every field, including slot order, revision, restore point
        // id and canUndo, so any difference in the read-back fails.
        if (applied != active) {
            throw MarketApplyException(
                "Read-back SysaNo \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u043b \u0441 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435\u043c " +
                    "\u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u044f"
            )
        }
    }

    /**
     * Turns a receipt object into a SkinReceipt and rejects it unless every required field is
     * present, its identity matches the package, the transaction is committed and the counters
     * agree.
     */
    private fun parseSkinReceipt(
        payload: JsonObject,
        adapted: AdaptedMarketPackage
    ): SkinReceipt {
        // Each slot must be an integer from 0 through 9999. A missing array, a non-numeric entry
        // or a value such as 10000 throws before any other field is read.
        val slots = (payload["appliedSlots"] as? JsonArray)?.map { value ->
            val primitive = value as? JsonPrimitive
            val slot = primitive?.longOrNull
            if (slot == null || slot < 0L || slot >= 10_000L) {
                throw MarketApplyException(
                    "SysaNo \u0432\u0435\u0440\u043d\u0443\u043b \u043d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 read-back \u0441\u043b\u043e\u0442\u043e\u0432"
                )
            }
            slot.toInt()
        } ?: throw MarketApplyException("SysaNo \u0432\u0435\u0440\u043d\u0443\u043b \u043d\u0435\u043f\u043e\u043b\u043d\u044b\u0439 receipt \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u044f")
        val revision = nonNegativeLong(payload, "revision")
        val applied = nonNegativeLong(payload, "applied")
        val failed = nonNegativeLong(payload, "failed")
        val skippedDecorations = nonNegativeLong(payload, "skippedDecorations")
        val receipt = SkinReceipt(
            id = string(payload, "id"),
            storedSha256 = string(payload, "storedSha256"),
            revision = revision,
            mode = string(payload, "mode"),
            restorePointId = string(payload, "restorePointId"),
            appliedSlots = slots,
            applied = applied,
            failed = failed,
            skippedDecorations = skippedDecorations,
            readBackSha256 = string(payload, "readBackSha256"),
            state = string(payload, "state"),
            canUndo = boolean(payload, "canUndo")
        )
        val identity = receipt.id == adapted.packageId && receipt.storedSha256 == adapted.sha256
        // Revision must be positive, state must be "committed", and the restore point id must
        // match SAFE_RECEIPT_ID.
        val transaction = receipt.revision > 0L &&
            receipt.mode in setOf("all", "available") &&
            SAFE_RECEIPT_ID.matches(receipt.restorePointId) &&
            receipt.state == "committed"
        // The applied count must equal the number of slots returned; failed and skippedDecorations
        // are only bounded.
        val counters = receipt.applied == slots.size.toLong() &&
            receipt.applied <= 100_000L &&
            receipt.failed <= 100_000L &&
            receipt.skippedDecorations <= 1_000_000L
        // Slots must already be strictly ascending with no repeats: [3, 7, 12] passes, while [7,
        // 3] and [3, 3] fail because sorting or removing repeats changes the list.
        val readBack = slots == slots.sorted().distinct() &&
            SHA256.matches(receipt.readBackSha256)
        if (!identity || !transaction || !counters || !readBack) {
            throw MarketApplyException(
                "SysaNo \u0432\u0435\u0440\u043d\u0443\u043b \u043d\u0435\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d\u043d\u044b\u0439 receipt \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u044f"
            )
        }
        return receipt
    }

    /**
     * Downloads, verifies and validates each asset, then writes it locally and copies it into the
     * inbox as "<fileName>.part". The first asset that fails is reported as
     * OptionalMediaException, and assets already staged stay until cleanup.
     */
    private suspend fun stageAssets(directory: File, assets: List<BridgePackageAsset>) {
        prepareInbox()
        assets.forEach { asset ->
            val bytes = try {
                // Assets are capped at 4_194_304 bytes (4 MiB) with no expected size, so only the
                // hash check in the next line pins their content.
                val downloaded = download(asset.downloadUrl, 4_194_304L, null)
                verifier.verifyMarketAsset(downloaded, asset.downloadUrl, asset.sha256)
                validateImage(downloaded, asset.mimeType)
                downloaded
            } catch (failure: MarketApplyException) {
                throw OptionalMediaException(failure)
            } catch (failure: ReleaseVerificationException) {
                throw OptionalMediaException(failure)
            } catch (failure: IOException) {
                throw OptionalMediaException(failure)
            } catch (failure: IllegalArgumentException) {
                throw OptionalMediaException(failure)
            }
            // The asset's own file name is used unchecked locally; stageFile then requires its
            // ".part" name to match SAFE_LEAF.
            val local = File(directory, asset.fileName)
            local.writeBytes(bytes)
            stageFile(local, "${asset.fileName}.part")
        }
    }

    /**
     * Creates the inbox as root under umask 077 and sets 700 on both directories, so files copied
     * in are not readable by other users.
     */
    private suspend fun prepareInbox() {
        val result = rootCommand(
            "umask 077; mkdir -p $BRIDGE_ROOT/inbox; " +
                "chmod 700 $BRIDGE_ROOT $BRIDGE_ROOT/inbox"
        )
        requireSuccess(result, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u0442\u044c Bridge inbox")
    }

    /**
     * Replaces the inbox file as root: it removes any old copy, copies the source, then sets mode
     * 600. The local path is shell-quoted, while the remote leaf only needs the regex check.
     */
    private suspend fun stageFile(source: File, remoteLeaf: String) {
        // SAFE_LEAF keeps the unquoted remote name free of spaces, slashes and shell characters,
        // and its first character is a letter or digit, so it cannot be read as an option.
        require(SAFE_LEAF.matches(remoteLeaf))
        prepareInbox()
        val result = rootCommand(
            "rm -f $INBOX/$remoteLeaf",
            "cp ${shellQuote(source.absolutePath)} $INBOX/$remoteLeaf",
            "chmod 600 $INBOX/$remoteLeaf"
        )
        requireSuccess(result, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0435\u0440\u0435\u0434\u0430\u0442\u044c \u043f\u0430\u043a\u0435\u0442 \u0432 SysaNo")
    }

    /**
     * Removes the manifest and every asset ".part" file in one root command. If any name fails
     * SAFE_LEAF it removes nothing, because the names go into the command unquoted.
     */
    private suspend fun cleanupRemote(
        packageLeaf: String,
        assets: List<BridgePackageAsset>
    ) {
        val leaves = listOf(packageLeaf) + assets.map { "${it.fileName}.part" }
        if (leaves.any { !SAFE_LEAF.matches(it) }) return
        // Failures and timeouts are swallowed, because this runs from finally and must not hide
        // the error that ended the install.
        runCatching {
            rootCommand("rm -f ${leaves.joinToString(" ") { "$INBOX/$it" }}")
        }
    }

    private suspend fun download(
        url: String,
        expectedSize: Long?,
        maximumBytes: Long
    ): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val input = response.body?.byteStream() ?: throw IOException("Empty response body")
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                if (output.size() > maximumBytes) throw IOException("Download exceeds $maximumBytes bytes")
            }
            val bytes = output.toByteArray()
            if (expectedSize != null && bytes.size.toLong() != expectedSize) {
                throw IOException("Unexpected download size")
            }
            bytes
        }
    }

    /**
     * Both callers resolve to this overload. It fails early on a declared length above maxBytes or
     * different from expectedSize. It then enforces the same limits while streaming, because the
     * header can be missing or wrong.
     */
    private suspend fun download(url: String, maxBytes: Long, expectedSize: Long?): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).get().build()

        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw MarketApplyException("Загрузка пакета завершилась с кодом ${response.code}")
            val body = response.body ?: throw MarketApplyException("Сервер вернул пустой пакет")
            val declaredSize = body.contentLength()
            // contentLength() is -1 when the length is not declared, so the expected-size
            // comparison only runs for a declared length.
            if (declaredSize > maxBytes || (expectedSize != null && declaredSize >= 0 && declaredSize != expectedSize)) {
                throw MarketApplyException("Размер загруженного пакета не совпадает")
            }
            val bytes = body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                // For example with maxBytes 8_388_608, 8_380_000 bytes read plus a 65_536-byte
                // read makes 8_445_536, which throws before the write.
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the buffer never exceeds maxBytes even when no
                    // length was declared.
                    if (output.size().toLong() + read > maxBytes) {
                        throw MarketApplyException("Пакет слишком большой")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // Checked again after reading, because an undeclared or wrong header length passes the
            // first check.
            if (expectedSize != null && bytes.size.toLong() != expectedSize) {
                throw MarketApplyException("Размер загруженного пакета не совпадает")
            }
            bytes
        }
    }

    /**
     * Requires a capabilities object with themeApplyReceipt of at least 1; a missing or
     * non-numeric value counts as 0 and is rejected.
     */
    private fun requireThemeCapability(status: BridgeResponse) {
        val capabilities = status.payload["capabilities"] as? JsonObject ?: throw MarketApplyException(
            "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 SysaNo \u0434\u043b\u044f \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 \u0442\u0435\u043c"
        )
        val version = (capabilities["themeApplyReceipt"] as? JsonPrimitive)?.longOrNull ?: 0L
        if (version < 1L) {
            throw MarketApplyException(
                "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 SysaNo \u0434\u043b\u044f \u043d\u0430\u0434\u0451\u0436\u043d\u043e\u0439 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 \u0442\u0435\u043c"
            )
        }
    }

    /**
     * Accepts the theme only when activeTheme names this package, carries its stored hash and has
     * a non-zero revision. A missing or negative field throws through the readers before the
     * comparison.
     */
    private fun confirmTheme(status: BridgeResponse, adapted: AdaptedMarketPackage) {
        requireThemeCapability(status)
        val active = status.payload["activeTheme"] as? JsonObject ?: throw MarketApplyException(
            "SysaNo \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u043b \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0442\u0435\u043c\u044b"
        )
        if (!(
                string(active, "id") == adapted.packageId &&
                    string(active, "storedSha256") == adapted.sha256 &&
                    nonNegativeLong(active, "revision") != 0L
                )
        ) {
            throw MarketApplyException(
                "SysaNo \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u043b \u0442\u043e\u0447\u043d\u0443\u044e \u0430\u043a\u0442\u0438\u0432\u043d\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e \u0442\u0435\u043c\u044b"
            )
        }
    }

    /**
     * Checks only the leading bytes against the signature for the declared MIME type, not the
     * whole image. Each check is guarded by a minimum length, so short input is invalid rather
     * than out of range.
     */
    private fun validateImage(bytes: ByteArray, mime: String) {
        val validJpeg = bytes.size >= 3 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte()
        val validWebP = bytes.size >= 12 &&
            bytes.copyOfRange(0, 4).decodeToString() == "RIFF" &&
            bytes.copyOfRange(8, 12).decodeToString() == "WEBP"
        val validPng = bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(
            byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        )
        // Any MIME type other than these three is invalid, so its asset is dropped as optional
        // media.
        val valid = when (mime) {
            "image/jpeg" -> validJpeg
            "image/webp" -> validWebP
            "image/png" -> validPng
            else -> false
        }
        if (!valid) {
            throw MarketApplyException("\u0418\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u0442\u0435\u043c\u044b \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0435\u043d\u043e \u0438\u043b\u0438 \u0438\u043c\u0435\u0435\u0442 \u043d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442")
        }
    }

    /**
     * Every bridge call goes through here, so a response with ok false always becomes a
     * MarketApplyException with a mapped message.
     */
    private fun success(response: BridgeResponse, fallback: String): BridgeResponse {
        if (!response.ok) {
            throw MarketApplyException(bridgeMessage(response.code, response.message, fallback))
        }
        return response
    }

    /**
     * Known error codes get fixed messages; any other code shows the bridge's detail cut to 180
     * characters, or the caller's fallback when the detail is blank. For example code "x" with an
     * empty detail gives the fallback.
     */
    private fun bridgeMessage(code: String, detail: String, fallback: String): String = when (code) {
        "no_compatible_inventory_slot" -> "\u0412 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u0435 \u043d\u0435\u0442 \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0438\u0445 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043e\u0432 \u0434\u043b\u044f \u044d\u0442\u043e\u0433\u043e \u043a\u043e\u043d\u0444\u0438\u0433\u0430"
        "config_library_snapshot_failed" -> "SysaNo \u043d\u0435 \u0441\u043c\u043e\u0433 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043a\u043e\u043d\u0444\u0438\u0433"
        "inventory_unavailable" -> "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c Standoff 2 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u0435"
        "preflight_required" -> "\u0414\u043b\u044f \u043f\u043e\u043b\u043d\u043e\u0433\u043e \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043e\u0432 \u0432 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u0435"
        "schema_validation_failed" -> "SysaNo \u043e\u0442\u043a\u043b\u043e\u043d\u0438\u043b \u0444\u043e\u0440\u043c\u0430\u0442 \u043f\u0430\u043a\u0435\u0442\u0430"
        "config_library_integrity_failed",
        "storage_error" -> "SysaNo \u043d\u0435 \u0441\u043c\u043e\u0433 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043a\u043e\u043d\u0444\u0438\u0433"
        else -> detail.takeIf { it.isNotBlank() }?.take(180) ?: fallback
    }

    private fun requireCurrent(generation: Long) {
        if (!BridgeSessionStore.isCurrent(generation)) {
            throw MarketApplyException(
                "SysaNo \u0431\u044b\u043b \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0449\u0435\u043d \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438"
            )
        }
    }

    /**
     * Fails on a missing key, a non-primitive value or JSON null, so a missing field can never
     * compare equal to an expected value.
     */
    private fun string(payload: JsonObject, key: String): String = (payload[key] as? JsonPrimitive)
        ?.contentOrNull ?: throw MarketApplyException(
        "SysaNo \u0432\u0435\u0440\u043d\u0443\u043b \u043d\u0435\u043f\u043e\u043b\u043d\u043e\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435"
    )

    private fun boolean(payload: JsonObject, key: String): Boolean = (payload[key] as? JsonPrimitive)
        ?.booleanOrNull ?: throw MarketApplyException(
        "SysaNo \u0432\u0435\u0440\u043d\u0443\u043b \u043d\u0435\u043f\u043e\u043b\u043d\u044b\u0439 preflight"
    )

    /**
     * Fails on a missing or non-integer value and on any negative value, so callers can compare
     * against 0 without a separate sign check.
     */
    private fun nonNegativeLong(payload: JsonObject, key: String): Long {
        val value = (payload[key] as? JsonPrimitive)?.longOrNull ?: throw MarketApplyException(
            "SysaNo \u0432\u0435\u0440\u043d\u0443\u043b \u043d\u0435\u043f\u043e\u043b\u043d\u044b\u0439 preflight"
        )
        if (value < 0) throw MarketApplyException("SysaNo \u0432\u0435\u0440\u043d\u0443\u043b \u043d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0441\u0447\u0451\u0442\u0447\u0438\u043a")
        return value
    }

    /**
     * Runs the commands as root within ROOT_TIMEOUT_MS. It polls the queued job every 25 ms so the
     * coroutine stays cancellable while waiting.
     */
    private suspend fun rootCommand(vararg commands: String): Shell.Result =
        withTimeout(ROOT_TIMEOUT_MS) {
            val future = Shell.cmd(*commands).enqueue()
            try {
                // Poll the queued shell job without blocking the coroutine
                while (!future.isDone) {
                    delay(25)
                }
                future.get()
            } finally {
                // Runs when the coroutine is cancelled during delay, so the queued shell job is
                // cancelled too.
                if (!future.isDone) future.cancel(true)
            }
        }

    private fun requireSuccess(result: Shell.Result, message: String) {
        if (!result.isSuccess) throw MarketApplyException("$message (${result.code})")
    }

    /**
     * Wraps the value in single quotes and replaces each inner quote with '\'', so /a/b'c becomes
     * '/a/b'\''c'.
     */
    private fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

    /**
     * A data class so that confirmSkin can compare the applied and read-back receipts by value
     * across all fields.
     */
    private data class SkinReceipt(
        val id: String,
        val storedSha256: String,
        val revision: Long,
        val mode: String,
        val restorePointId: String,
        val appliedSlots: List<Int>,
        val applied: Long,
        val failed: Long,
        val skippedDecorations: Long,
        val readBackSha256: String,
        val state: String,
        val canUndo: Boolean
    )

    /**
     * Marks a failure of optional media only, so installAdapted can tell it apart from errors that
     * must stop the install.
     */
    private class OptionalMediaException(cause: Throwable) : Exception(cause)

    private companion object {
        const val BRIDGE_ROOT = "/data/local/tmp/sysano-bridge"
        const val INBOX = "$BRIDGE_ROOT/inbox"
        const val ROOT_TIMEOUT_MS = 15_000L
        /**
         * Accepts 2 to 128 characters, starting with a letter or digit.
         */
        val SAFE_LEAF = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{1,127}$")
        /**
         * Like SAFE_LEAF but needs at least 3 characters.
         */
        val SAFE_RECEIPT_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{2,127}$")
        /**
         * Accepts only 64 lowercase hex digits, so an uppercase hash is rejected.
         */
        val SHA256 = Regex("^[0-9a-f]{64}$")
    }
}
