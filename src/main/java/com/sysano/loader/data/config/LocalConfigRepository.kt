/*
 * Lists local skin and theme configs through a running SysaNo bridge session and exports one
 * config, with its theme images, for the caller. Listing writes each fresh result to the cache. It
 * falls back to cached rows when the bridge is absent, silent or lacks the list capability. Export
 * asks the bridge to write files into an outbox directory, then reads them through a root shell as
 * base64 and checks each against the size and SHA-256 the bridge declared. The bridge generation
 * is rechecked between export steps, and once the file list is parsed, the outbox files and
 * manifest are deleted in a finally block that cancellation cannot skip.
 */
package com.sysano.loader.data.config

import android.graphics.BitmapFactory
import android.util.Base64
import com.topjohnwu.superuser.Shell
import com.sysano.loader.bridge.BridgeResponse
import com.sysano.loader.bridge.BridgeSessionStore
import com.sysano.loader.data.cache.CachedLocalConfig
import com.sysano.loader.data.cache.LocalConfigCacheDao
import java.security.MessageDigest
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Keeps no mutable state of its own; the cache DAO backs listing, and the shared Json instance
 * encodes cache rows and parses theme configs.
 */
class LocalConfigRepository(
    private val cache: LocalConfigCacheDao,
    private val json: Json,
) {
    /**
     * A missing or unresponsive bridge or a missing list capability never throws here; each such
     * case returns the cached items with bridgeAvailable false and a message. A failed list
     * command does throw. In the final result, bridgeAvailable reports export capability 2 or
     * higher, not mere reachability.
     */
    suspend fun list(): LocalConfigCatalog {
        val cached = cachedItems()
        // The cache is read before the session opens so every fallback branch can reuse it;
        // fromCache is true only when at least one cached row decoded.
        val session = BridgeSessionStore.open(json) ?: return LocalConfigCatalog(
            items = cached,
            bridgeAvailable = false,
            fromCache = cached.isNotEmpty(),
            message = "Запустите SysaNo во вкладке DLC, чтобы обновить список конфигов.",
        )
        // use closes the session on every return@use path and on exceptions.
        return session.use { bridge ->
            val status = runCatching { bridge.client.status() }.getOrNull()
                ?: return@use LocalConfigCatalog(
                    items = cached,
                    bridgeAvailable = false,
                    fromCache = cached.isNotEmpty(),
                    message = "SysaNo Bridge пока не отвечает.",
                )
            // The configList capability only needs a value of 1 or more, the default minimum.
            if (!status.ok || !status.capability("configList")) {
                return@use LocalConfigCatalog(
                    items = cached,
                    bridgeAvailable = false,
                    fromCache = cached.isNotEmpty(),
                    message = "Обновите SysaNo: установленный Overlay ещё не умеет синхронизировать список конфигов.",
                )
            }
            val listed = bridge.client.command("list", buildJsonObject { put("kind", "all") })
            if (!listed.ok) throw LocalConfigException(listed.message.ifBlank { "SysaNo не вернул список конфигов" })
            val items = parseCatalog(listed.payload)
            val now = System.currentTimeMillis()
            // Keys are kind:id, and parseCatalog already removed duplicates by that same key, so
            // each key appears once in the replacement.
            cache.replace(
                items.map { item ->
                    CachedLocalConfig(
                        key = "${item.kind}:${item.id}",
                        payload = json.encodeToString(LocalConfigSummary.serializer(), item),
                        cachedAt = now,
                    )
                },
            )
            // The fresh list is cached and returned even when export is unsupported; only
            // bridgeAvailable and the message change.
            val exportable = status.capability("configExport", minimum = SAFE_CONFIG_EXPORT_CAPABILITY)
            LocalConfigCatalog(
                items = items,
                bridgeAvailable = exportable,
                fromCache = false,
                message = if (exportable) null else {
                    "Обновите SysaNo: установленный Overlay пока не поддерживает экспорт конфигов в Loader."
                },
            )
        }
    }

    suspend fun export(summary: LocalConfigSummary): ExportedLocalConfig {
        // This fails with IllegalArgumentException, not LocalConfigException, so callers catching
        // only the latter will not see it. It limits kind to skin or theme and id to the SAFE_ID
        // pattern.
        require(summary.kind in setOf("skin", "theme") && SAFE_ID.matches(summary.id))
        val session = BridgeSessionStore.open(json)
            ?: throw LocalConfigException("Сначала запустите SysaNo во вкладке DLC")
        return session.use { bridge ->
            val status = bridge.client.status()
            if (!status.ok || !status.capability("configExport", minimum = SAFE_CONFIG_EXPORT_CAPABILITY)) {
                throw LocalConfigException("Обновите SysaNo: установленный Overlay не поддерживает экспорт в Loader")
            }
            requireCurrentBridge(bridge.generation)
            val exported = bridge.client.command(
                name = "export",
                payload = buildJsonObject {
                    put("kind", summary.kind)
                    put("id", summary.id)
                },
                timeoutMillis = EXPORT_TIMEOUT_MS,
            )
            if (!exported.ok) throw LocalConfigException(exported.message.ifBlank { "SysaNo не экспортировал конфиг" })
            // Checked again after the long export wait, since the bridge may have restarted and
            // its outbox files may then belong to another generation.
            requireCurrentBridge(bridge.generation)
            val files = parseExportFiles(exported.payload)
            // Exactly one JSON file with a .json.part install name is required; zero or two such
            // files both fail.
            val configFile = files.singleOrNull {
                it.mime == "application/json" && it.installAs.endsWith(".json.part")
            } ?: throw LocalConfigException("SysaNo вернул неполный экспорт")

            // Every read and check runs inside try so the outbox is cleaned even when a check
            // throws.
            try {
                val configBytes = readRootFile(configFile)
                // Decoding then re-encoding gives back the same bytes only for valid UTF-8,
                // because invalid sequences decode to replacement characters that encode
                // differently.
                val configPayload = configBytes.toString(Charsets.UTF_8).also { decoded ->
                    require(decoded.toByteArray(Charsets.UTF_8).contentEquals(configBytes)) {
                        "Экспорт содержит некорректный UTF-8"
                    }
                }
                val media = if (summary.kind == "theme") {
                    // fileNames are unique after parseExportFiles, so this removes exactly the
                    // config file and leaves only media candidates.
                    readThemeMedia(configPayload, files.filterNot { it.fileName == configFile.fileName })
                } else {
                    // A skin export must contain the config file and nothing else.
                    require(files.size == 1) { "SysaNo вернул неожиданные файлы в экспорте конфига" }
                    emptyList()
                }
                // Third generation check, made after all root reads and just before the result is
                // built.
                requireCurrentBridge(bridge.generation)
                ExportedLocalConfig(
                    summary = summary,
                    json = configPayload,
                    sourceSummary = parseSourceSummary(exported.payload, summary.kind),
                    requiredMedia = media,
                )
            } finally {
                // NonCancellable lets the deletion run even when the caller was cancelled;
                // rootCommand's own timeout still bounds it.
                withContext(NonCancellable) {
                    removeStaleExportFiles(files, exported)
                }
            }
        }
    }

    private fun requireCurrentBridge(generation: Long) {
        if (!BridgeSessionStore.isCurrent(generation)) {
            throw LocalConfigException("SysaNo был перезапущен. Выберите конфиг ещё раз.")
        }
    }

    /**
     * Rows that fail to decode are dropped silently; for duplicate keys, distinctBy keeps the
     * first row.
     */
    private suspend fun cachedItems(): List<LocalConfigSummary> = cache.all()
        .mapNotNull { row -> runCatching { json.decodeFromString(LocalConfigSummary.serializer(), row.payload) }.getOrNull() }
        .distinctBy { "${it.kind}:${it.id}" }

    /**
     * Entries that are not objects, or whose id is missing or over 96 characters, are skipped
     * rather than failing the list. Names fall back to the id. A missing schemaVersion defaults to
     * 2 for skins and 1 for themes.
     */
    internal fun parseCatalog(payload: JsonObject): List<LocalConfigSummary> {
        val skins = (payload["skins"] as? JsonArray).orEmpty().mapNotNull { raw ->
            val item = raw as? JsonObject ?: return@mapNotNull null
            val id = item.string("id", 96) ?: return@mapNotNull null
            LocalConfigSummary(
                id = id,
                kind = "skin",
                name = item.string("name", 120) ?: id,
                schemaVersion = item.int("schemaVersion") ?: 2,
                replacementCount = item.int("replacementCount")?.coerceAtLeast(0),
            )
        }
        val themes = (payload["themes"] as? JsonArray).orEmpty().mapNotNull { raw ->
            val item = raw as? JsonObject ?: return@mapNotNull null
            val id = item.string("id", 96) ?: return@mapNotNull null
            LocalConfigSummary(
                id = id,
                kind = "theme",
                name = item.string("name", 120) ?: id,
                schemaVersion = item.int("schemaVersion") ?: 1,
                hasBackground = (item["hasBackground"] as? JsonPrimitive)?.contentOrNull == "true",
                updatedAt = item.string("updatedAt", 64).orEmpty(),
            )
        }
        // The SAFE_ID filter also removes ids that passed the length check but not the pattern,
        // such as "ab", which is shorter than 3 characters. A skin and a theme with the same id
        // both survive, because the kind is part of the key.
        return (skins + themes)
            .filter { SAFE_ID.matches(it.id) }
            .distinctBy { "${it.kind}:${it.id}" }
    }

    /**
     * Unlike parseCatalog, one malformed entry fails the whole export. A missing field becomes an
     * empty string, or -1 for size, which then fails the pattern and range check below.
     */
    internal fun parseExportFiles(payload: JsonObject): List<ExportFile> {
        val values = payload["files"] as? JsonArray
            ?: throw LocalConfigException("SysaNo вернул неполный экспорт")
        val files = values.map { raw ->
            val item = raw as? JsonObject
                ?: throw LocalConfigException("SysaNo вернул небезопасный экспорт")
            val file = ExportFile(
                fileName = item.string("fileName", 128).orEmpty(),
                installAs = item.string("installAs", 128).orEmpty(),
                mime = item.string("mime", 80).orEmpty(),
                sha256 = item.string("sha256", 64).orEmpty(),
                size = item.long("size") ?: -1L,
            )
            // Size must lie between 1 byte and 8 MiB, and both names must match SAFE_LEAF before
            // either is used in a shell path.
            if (!(
                    SAFE_LEAF.matches(file.fileName) &&
                        SAFE_LEAF.matches(file.installAs) &&
                        SHA256.matches(file.sha256) &&
                        file.size in 1..MAX_EXPORT_FILE_BYTES
                    )
            ) {
                throw LocalConfigException("SysaNo вернул небезопасные метаданные экспорта")
            }
            file
        }
        // Both fileName and installAs must be unique; later binding and cleanup rely on unique
        // fileNames.
        if (files.map { it.fileName }.distinct().size != files.size ||
            files.map { it.installAs }.distinct().size != files.size
        ) {
            throw LocalConfigException("SysaNo вернул дублирующиеся файлы экспорта")
        }
        return files
    }

    /**
     * Files are read one binding at a time, so the first failure stops the remaining reads and
     * propagates to export.
     */
    private suspend fun readThemeMedia(configPayload: String, files: List<ExportFile>): List<ExportedLocalMedia> {
        val bindings = resolveThemeMediaBindings(configPayload, files)

        return bindings.map { binding ->
            val bytes = readRootFile(binding.file)
            try {
                // The 4 MiB publish cap is tighter than the 8 MiB export cap, so a file can pass
                // parsing and still be refused here.
                require(bytes.size <= MAX_PUBLISH_MEDIA_BYTES) { "Изображение темы больше 4 МБ" }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Bounds-only decoding reads the dimensions without allocating pixels. When the
                // bytes cannot be decoded, BitmapFactory leaves outWidth and outHeight at -1, so
                // the range check below rejects them.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                require(bounds.outWidth in 64..4096 && bounds.outHeight in 64..4096) {
                    "Размер изображения темы должен быть от 64 до 4096 px"
                }
                ExportedLocalMedia(
                    assetId = binding.assetId,
                    mimeType = binding.file.mime,
                    width = bounds.outWidth,
                    height = bounds.outHeight,
                    dataBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
                )
            } finally {
                // The raw buffer is zeroed whether encoding succeeds or the checks throw.
                bytes.fill(0)
            }
        }
    }

    /**
     * Matches every image the theme references to exactly one exported file; unsupported or
     * unreferenced files are rejected.
     */
    internal fun resolveThemeMediaBindings(configPayload: String, files: List<ExportFile>): List<ThemeMediaBinding> {
        // Both invalid JSON and a non-object root are reported as a damaged theme.
        val root = runCatching { json.parseToJsonElement(configPayload).jsonObject }.getOrNull()
            ?: throw LocalConfigException("SysaNo вернул повреждённую тему")
        // Only schemaVersion 1 is accepted; a missing or non-integer value fails too.
        if ((root["schemaVersion"] as? JsonPrimitive)?.longOrNull != 1L) {
            throw LocalConfigException("SysaNo вернул тему неизвестной версии")
        }
        // A background must give assetId, mimeType and sha256, and all three are checked against
        // its file. Tab images give only an assetId, so their format and hash are checked only by
        // readRootFile against the bridge metadata.
        val references = buildList {
            (root["background"] as? JsonObject)?.let { background ->
                add(
                    ThemeMediaReference(
                        assetId = background.string("assetId", 64)
                            ?: throw LocalConfigException("В теме нет assetId фона"),
                        mimeType = background.string("mimeType", 32)
                            ?: throw LocalConfigException("В теме нет формата фона"),
                        sha256 = background.string("sha256", 64)
                            ?: throw LocalConfigException("В теме нет SHA-256 фона"),
                    ),
                )
            }
            (root["tabImages"] as? JsonArray).orEmpty().forEachIndexed { index, raw ->
                val item = raw as? JsonObject
                    ?: throw LocalConfigException("Изображение вкладки ${index + 1} повреждено")
                add(
                    ThemeMediaReference(
                        assetId = item.string("assetId", 64)
                            ?: throw LocalConfigException("В изображении вкладки ${index + 1} нет assetId"),
                        mimeType = null,
                        sha256 = null,
                    ),
                )
            }
        }
        // Five allows one background and four tab images, the limit stated in the message.
        if (references.size > MAX_PUBLISH_MEDIA_COUNT) {
            throw LocalConfigException(
                "В теме больше пяти изображений. Market поддерживает фон и до четырёх изображений вкладок.",
            )
        }
        if (references.map { it.assetId }.distinct().size != references.size) {
            throw LocalConfigException("В теме повторяется assetId изображения")
        }
        // Every non-config file in a theme export must be PNG, JPEG or WebP.
        val mediaFiles = files.filter { it.mime in SUPPORTED_IMAGE_MIME }
        if (mediaFiles.size != files.size) throw LocalConfigException("SysaNo вернул неподдерживаемый файл темы")

        val consumed = mutableSetOf<String>()
        val bindings = references.map { reference ->
            val matches = mediaFiles.filter {
                // For example, assetId "bg" matches the install name "bg.png.part", but not
                // "bgx.png.part".
                it.installAs.startsWith("${reference.assetId}.") && it.installAs.endsWith(".part")
            }
            val file = matches.singleOrNull()
                ?: throw LocalConfigException("SysaNo не вернул изображение темы ${reference.assetId}")
            // Only the background carries a mimeType, so tab images skip this check.
            if (reference.mimeType != null && file.mime != reference.mimeType) {
                throw LocalConfigException("Формат фона темы не совпал с экспортом")
            }
            if (reference.sha256 != null && file.sha256 != reference.sha256) {
                throw LocalConfigException("SHA-256 фона темы не совпал с экспортом")
            }
            consumed += file.fileName
            ThemeMediaBinding(reference.assetId, file)
        }
        // Every binding adds one fileName, and fileNames are unique. A set smaller than the files
        // means some media file no reference claimed; smaller than the bindings, two assetIds
        // (such as "a" and "a.b") matched the same file.
        if (consumed.size != mediaFiles.size || consumed.size != bindings.size) {
            throw LocalConfigException("SysaNo вернул посторонний файл в экспорте темы")
        }
        return bindings
    }

    /**
     * A summary object is passed on only for skins; for themes the result is always null.
     */
    internal fun parseSourceSummary(payload: JsonObject, kind: String): JsonObject? =
        (payload["summary"] as? JsonObject)?.takeIf { kind == "skin" }

    /**
     * The path joins OUTBOX with a fileName that matched SAFE_LEAF and is then single-quoted.
     */
    private suspend fun readRootFile(file: ExportFile): ByteArray {
        val path = "$OUTBOX/${file.fileName}"
        // tr removes line breaks, so the output lines join into one base64 string.
        val result = rootCommand(arrayOf("base64 ${shellQuote(path)} | tr -d '\\n\\r'"))
        if (!result.isSuccess) throw LocalConfigException("Не удалось прочитать проверенный экспорт SysaNo")
        val encoded = result.out.joinToString("")
        // 8 MiB of data encodes to 11,184,812 base64 characters (2,796,203 groups of 4), which
        // stays under the 11,500,000 limit.
        if (encoded.length !in 1..MAX_BASE64_CHARS) throw LocalConfigException("Экспорт SysaNo слишком большой")
        val bytes = runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull()
            ?: throw LocalConfigException("Экспорт SysaNo повреждён")
        // Both the decoded length and the lowercase hex digest must equal the declared values; on
        // a mismatch the buffer is zeroed before the throw.
        return if (bytes.size.toLong() == file.size && sha256(bytes) == file.sha256) bytes else {
            bytes.fill(0)
            throw LocalConfigException("SHA-256 экспорта SysaNo не совпал")
        }
    }

    // Removes the exported config files together with the export's manifest.
    private suspend fun removeStaleExportFiles(configFiles: List<ExportFile>, exported: BridgeResponse) {
        // manifestName is null when the payload has no valid manifest name; removeExportFiles then
        // drops it.
        removeExportFiles(configFiles.map { it.fileName } + exported.payload.manifestName())
    }

    /**
     * Names that fail SAFE_LEAF are skipped. When none remain, no shell command runs at all.
     */
    private suspend fun removeExportFiles(files: List<String?>) {
        val paths = files.filterNotNull()
            .filter(SAFE_LEAF::matches)
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?: return
        // One rm call deletes all paths; -f ignores missing files and -- ends option parsing.
        rootCommand(arrayOf("rm -f -- ${paths.joinToString(" ") { shellQuote("$OUTBOX/$it") }}"))
    }

    /**
     * withTimeout throws TimeoutCancellationException if the root call takes longer than 25 s.
     */
    private suspend fun rootCommand(commands: Array<String>): Shell.Result = withTimeout(ROOT_TIMEOUT_MS) {
        runRootCommand(commands)
    }

    /**
     * A missing capabilities object, a missing key or a non-integer value all give false; for
     * example, configExport 1 fails the minimum of 2.
     */
    private fun BridgeResponse.capability(name: String, minimum: Long = 1L): Boolean {
        val capabilities = payload["capabilities"] as? JsonObject ?: return false
        val value = (capabilities[name] as? JsonPrimitive)?.longOrNull ?: return false
        return value >= minimum
    }

    /**
     * Null is returned for a non-primitive, JSON null, an empty string or text over maxLength. A
     * number primitive returns its text form.
     */
    private fun JsonObject.string(name: String, maxLength: Int): String? =
        (get(name) as? JsonPrimitive)?.contentOrNull?.takeIf { it.length in 1..maxLength }

    /**
     * Negative values, values above Int.MAX_VALUE and fractional numbers all give null.
     */
    private fun JsonObject.int(name: String): Int? =
        (get(name) as? JsonPrimitive)?.longOrNull?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt()

    private fun JsonObject.long(name: String): Long? =
        (get(name) as? JsonPrimitive)?.longOrNull ?: (get(name) as? JsonPrimitive)?.doubleOrNull?.toLong()

    private fun JsonObject.manifestName(): String? =
        (get("manifest") as? JsonObject)?.string("fileName", 128)

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'', so a'b becomes
     * 'a'\''b'.
     */
    private fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

    /**
     * Lowercase two-digit hex gives 64 characters, the same form the SHA256 pattern accepts, so
     * the values compare directly.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    internal data class ExportFile(
        val fileName: String,
        val installAs: String,
        val mime: String,
        val sha256: String,
        val size: Long,
    )

    internal data class ThemeMediaBinding(
        val assetId: String,
        val file: ExportFile,
    )

    private data class ThemeMediaReference(
        val assetId: String,
        val mimeType: String?,
        val sha256: String?,
    )

    private companion object {
        const val OUTBOX = "/data/local/tmp/sysano-bridge/outbox"
        const val EXPORT_TIMEOUT_MS = 60_000
        const val ROOT_TIMEOUT_MS = 25_000L
        const val MAX_EXPORT_FILE_BYTES = 8L * 1024L * 1024L
        const val MAX_BASE64_CHARS = 11_500_000
        const val MAX_PUBLISH_MEDIA_COUNT = 5
        const val MAX_PUBLISH_MEDIA_BYTES = 4 * 1024 * 1024
        const val SAFE_CONFIG_EXPORT_CAPABILITY = 2L
        /**
         * SAFE_ID allows 3 to 96 characters starting with a letter or digit. SAFE_LEAF allows 2 to
         * 128 characters with dots and no slash, and its first character cannot be a dot or dash.
         */
        val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,95}$")
        val SAFE_LEAF = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{1,127}$")
        val SHA256 = Regex("^[0-9a-f]{64}$")
        val SUPPORTED_IMAGE_MIME = setOf("image/png", "image/jpeg", "image/webp")
    }
}
