/*
 * Stand-in for the overlay's config library behind the bridge (used by OverlayStub). Everything is
 * files under the bridge folder `root`:
 *   inbox/                  packages and media the app stages (`<name>.json.part`, `<asset>.part`)
 *   outbox/                 exports written for the app to read back through the root shell
 *   library/skins|themes/   stored configs, `<id>.json`; library/media/ their images
 *   inventory.json          {"slots": [...]}: the game's inventory slots the overlay can see
 *   state/                  active skin receipt, active theme, revision counter, apply journal
 *   restore/                restore points: the active skin receipt before each skin apply
 */
package stubs.overlay

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

class OverlayLibrary(private val root: File) {
    private val inbox = File(root, "inbox")
    private val outbox = File(root, "outbox")
    private val skins = File(root, "library/skins")
    private val themes = File(root, "library/themes")
    private val media = File(root, "library/media")
    private val state = File(root, "state")
    private val restore = File(root, "restore")
    private val random = SecureRandom()

    fun handle(command: String, payload: JsonObject): JsonObject = when (command) {
        "status" -> status()
        "list" -> list(payload)
        "import" -> import(payload)
        "preflight" -> preflight(payload)
        "apply" -> apply(payload)
        "export" -> export(payload)
        else -> throw BridgeRefusal("unsupported_command", "Command $command is not supported")
    }

    private fun status(): JsonObject = buildJsonObject {
        put("runtimeReady", true)
        put("startupState", "ready")
        put("capabilities", buildJsonObject {
            put("configList", 1)
            put("configExport", 2)
            put("skinApplyReceipt", 1)
            put("skinRestorePoints", 1)
            put("themeApplyReceipt", 1)
        })
        readObject(File(state, "active-skin.json"))?.let { put("activeSkin", it) }
        readObject(File(state, "active-theme.json"))?.let { put("activeTheme", it) }
        // An apply that stopped between its journal and its commit leaves the journal behind.
        put("recovery", buildJsonObject {
            put("state", if (File(state, "journal.json").exists()) "pending" else "clean")
        })
    }

    private fun list(payload: JsonObject): JsonObject {
        val kind = payload.text("kind") ?: "all"
        if (kind !in setOf("all", "skin", "theme")) throw BridgeRefusal("bad_request", "Unknown kind $kind")
        return buildJsonObject {
            if (kind != "theme") put("skins", JsonArray(stored(skins).map { config ->
                buildJsonObject {
                    put("id", config.text("id"))
                    put("name", config.text("name"))
                    put("schemaVersion", config.int("schemaVersion"))
                    put("replacementCount", config.array("replacements").size)
                }
            }))
            if (kind != "skin") put("themes", JsonArray(stored(themes).map { config ->
                val background = config.obj("appearance")?.obj("background")
                buildJsonObject {
                    put("id", config.text("id"))
                    put("name", config.text("name"))
                    put("schemaVersion", config.int("schemaVersion"))
                    put("hasBackground", background?.bool("enabled") == true && !background.text("assetFile").isNullOrEmpty())
                    put("updatedAt", config.text("updatedAt").orEmpty())
                }
            }))
        }
    }

    private fun import(payload: JsonObject): JsonObject {
        val fileName = payload.text("fileName")?.takeIf { SAFE_LEAF.matches(it) && it.endsWith(".json.part") }
            ?: throw BridgeRefusal("bad_request", "fileName is invalid")
        val kind = payload.text("kind")
        val expectedSha = payload.text("sha256")
        val source = File(inbox, fileName)
        if (!source.isFile) throw BridgeRefusal("file_not_found", "$fileName is not in the inbox")
        val bytes = source.readBytes()
        if (sha256(bytes) != expectedSha) throw BridgeRefusal("sha256_mismatch", "$fileName does not match its SHA-256")
        val config = runCatching { Json.parseToJsonElement(bytes.decodeToString()) as JsonObject }.getOrNull()
            ?: throw BridgeRefusal("schema_validation_failed", "$fileName is not a JSON object")
        val id = config.text("id")?.takeIf { SAFE_ID.matches(it) }
            ?: throw BridgeRefusal("schema_validation_failed", "Config id is invalid")
        val files = when (kind) {
            "skin" -> {
                validateSkin(config)
                emptyList()
            }
            "theme" -> themeMedia(config)
            else -> throw BridgeRefusal("bad_request", "Unknown kind $kind")
        }
        // Media first, then the config, so a stored theme never names an image that is not there.
        files.forEach { (name, sha) ->
            val staged = File(inbox, "$name.part")
            if (!staged.isFile || sha256(staged.readBytes()) != sha) {
                throw BridgeRefusal("asset_missing", "Theme image $name is missing or damaged")
            }
            writeAtomically(File(media, name), staged.readBytes())
        }
        writeAtomically(File(if (kind == "skin") skins else themes, "$id.json"), bytes)
        return buildJsonObject {
            put("id", id)
            put("kind", kind)
            put("storedSha256", sha256(bytes))
        }
    }

    private fun preflight(payload: JsonObject): JsonObject {
        val config = storedConfig(skins, payload.text("id"))
        val slots = config.array("replacements").map { (it as JsonObject).int("slotIndex") }
        val inventory = inventory()
        val available = slots.count { it in inventory }
        return buildJsonObject {
            put("needed", slots.size)
            put("available", available)
            put("missing", slots.size - available)
            put("requiresConfirmation", available < slots.size)
        }
    }

    private fun apply(payload: JsonObject): JsonObject {
        val kind = payload.text("kind")
        val id = payload.text("id")
        val mode = payload.text("mode") ?: "all"
        if (mode !in setOf("all", "available")) throw BridgeRefusal("bad_request", "Unknown mode $mode")
        val folder = when (kind) {
            "skin" -> skins
            "theme" -> themes
            else -> throw BridgeRefusal("bad_request", "Unknown kind $kind")
        }
        val config = storedConfig(folder, id)
        val storedSha = sha256(File(folder, "$id.json").readBytes())
        val expected = payload.text("expectedSha256")
        if (expected != null && expected != storedSha) {
            throw BridgeRefusal("config_library_integrity_failed", "Stored config does not match the expected SHA-256")
        }
        if (kind == "theme") {
            val revision = nextRevision()
            val active = buildJsonObject {
                put("id", id)
                put("storedSha256", storedSha)
                put("revision", revision)
            }
            writeAtomically(File(state, "active-theme.json"), active.toString().encodeToByteArray())
            return active
        }
        val replacements = config.array("replacements").map { it as JsonObject }
        val inventory = inventory()
        val (present, absent) = replacements.partition { it.int("slotIndex") in inventory }
        if (present.isEmpty()) throw BridgeRefusal("no_compatible_inventory_slot", "No replacement slot is in the inventory")
        if (mode == "all" && absent.isNotEmpty()) {
            throw BridgeRefusal("preflight_required", "${absent.size} replacement slots are not in the inventory")
        }
        val revision = nextRevision()
        val journal = File(state, "journal.json")
        val restorePointId = "rp-$revision"
        // The journal stands until the receipt is committed; status reports recovery pending meanwhile.
        writeAtomically(journal, buildJsonObject { put("id", id); put("revision", revision) }.toString().encodeToByteArray())
        val previous = File(state, "active-skin.json")
        writeAtomically(
            File(restore, "$restorePointId.json"),
            (if (previous.isFile) previous.readBytes() else "{}".encodeToByteArray()),
        )
        val slotsFile = File(state, "slots.json")
        val slots = present.sortedBy { it.int("slotIndex") }
        writeAtomically(slotsFile, JsonArray(slots).toString().encodeToByteArray())
        val receipt = buildJsonObject {
            put("id", id)
            put("storedSha256", storedSha)
            put("revision", revision)
            put("mode", mode)
            put("restorePointId", restorePointId)
            put("appliedSlots", JsonArray(slots.map { JsonPrimitive(it.int("slotIndex")) }))
            put("applied", slots.size)
            put("failed", absent.size)
            put("skippedDecorations", absent.sumOf(::decorations))
            put("readBackSha256", sha256(slotsFile.readBytes()))
            put("state", "committed")
            put("canUndo", true)
        }
        writeAtomically(previous, receipt.toString().encodeToByteArray())
        journal.delete()
        return receipt
    }

    private fun export(payload: JsonObject): JsonObject {
        val kind = payload.text("kind")
        val id = payload.text("id")
        val folder = when (kind) {
            "skin" -> skins
            "theme" -> themes
            else -> throw BridgeRefusal("bad_request", "Unknown kind $kind")
        }
        val config = storedConfig(folder, id)
        val stem = "export-$id-${"%08x".format(random.nextInt())}"
        val files = mutableListOf<JsonObject>()
        fun emit(suffix: String, installAs: String, mime: String, bytes: ByteArray) {
            val fileName = "$stem$suffix"
            writeAtomically(File(outbox, fileName), bytes)
            files += buildJsonObject {
                put("fileName", fileName)
                put("installAs", installAs)
                put("mime", mime)
                put("sha256", sha256(bytes))
                put("size", bytes.size)
            }
        }
        val exported = if (kind == "skin") File(folder, "$id.json").readBytes() else {
            // Each stored image goes out under an asset id that the exported theme names.
            val background = config.obj("appearance")?.obj("background")
                ?.takeIf { it.bool("enabled") == true && !it.text("assetFile").isNullOrEmpty() }
            val tabs = config.array("tabImages").mapNotNull { it as? JsonObject }
            val images = listOfNotNull(background?.let { "background" to it }) +
                tabs.mapIndexed { index, tab -> "tab-$index" to tab }
            images.forEach { (assetId, image) ->
                val mime = image.text("mime").orEmpty()
                val bytes = File(media, image.text("assetFile")!!).takeIf { it.isFile }?.readBytes()
                if (bytes == null || sha256(bytes) != image.text("sha256")) {
                    throw BridgeRefusal("config_library_integrity_failed", "Theme image of $id is missing or damaged")
                }
                val extension = mime.substringAfter('/').replace("jpeg", "jpg")
                emit("-$assetId.$extension", "$assetId.$extension.part", mime, bytes)
            }
            JsonObject(
                config + buildJsonObject {
                    background?.let {
                        put("background", buildJsonObject {
                            put("assetId", "background")
                            put("mimeType", it.text("mime"))
                            put("sha256", it.text("sha256"))
                        })
                    }
                    put("tabImages", JsonArray(tabs.mapIndexed { index, tab ->
                        buildJsonObject {
                            put("assetId", "tab-$index")
                            put("tabId", tab.text("tabId"))
                        }
                    }))
                },
            ).toString().encodeToByteArray()
        }
        emit(".json", "$id.json.part", "application/json", exported)
        val manifest = "$stem.manifest.json"
        writeAtomically(File(outbox, manifest), JsonArray(files).toString().encodeToByteArray())
        return buildJsonObject {
            put("id", id)
            put("kind", kind)
            put("files", JsonArray(files))
            put("manifest", buildJsonObject { put("fileName", manifest) })
            if (kind == "skin") put("summary", skinSummary(config, exported))
        }
    }

    /** Counts and composition of a stored skin, bound to its bytes by the fingerprint. */
    private fun skinSummary(config: JsonObject, bytes: ByteArray): JsonObject {
        val replacements = config.array("replacements").map { it as JsonObject }
        val stickers = replacements.sumOf { item -> item.array("stickers").count { (it as? JsonPrimitive)?.intOrNull != 0 } }
        val shields = replacements.sumOf { item -> item.array("shields").count { (it as? JsonPrimitive)?.intOrNull != 0 } }
        val charms = replacements.count { it.int("charm") != 0 }
        val rarities = replacements.groupingBy { it.int("rarity") }.eachCount().toSortedMap()
        return buildJsonObject {
            put("sourceFingerprint", sha256(bytes))
            put("fingerprintAlgorithm", "sha256")
            put("fingerprintVersion", 1)
            put("replacements", replacements.size)
            put("stickers", stickers)
            put("shields", shields)
            put("charms", charms)
            put("rarities", buildJsonObject { rarities.forEach { (rarity, count) -> put(rarity.toString(), count) } })
            put("gameBuild", config.text("gameBuild"))
            put("composition", buildJsonObject {
                put("replacementCount", replacements.size)
                put("uniqueSkinCount", replacements.map { it.int("newSkinId") }.distinct().size)
                put("stickerCount", stickers)
                put("shieldCount", shields)
                put("charmCount", charms)
                put("rarityBreakdown", JsonArray(rarities.map { (rarity, count) ->
                    buildJsonObject { put("rarity", rarity); put("count", count) }
                }))
                put("replacements", JsonArray(replacements.mapIndexed { index, item ->
                    JsonObject(mapOf("replacementIndex" to JsonPrimitive(index)) + item.filterKeys { it in SUMMARY_FIELDS })
                }))
            })
        }
    }

    private fun validateSkin(config: JsonObject) {
        val valid = config.text("kind") == "skinConfig" && config.int("schemaVersion") == 2 &&
            config.array("replacements").let { list ->
                list.isNotEmpty() && list.all { raw ->
                    val item = raw as? JsonObject
                    item != null && item.int("slotIndex") in 0..9999 && item.int("weaponId") > 0 && item.int("newSkinId") > 0
                } && list.map { (it as JsonObject).int("slotIndex") }.distinct().size == list.size
            }
        if (!valid) throw BridgeRefusal("schema_validation_failed", "Not a SkinConfigV2 the overlay can store")
    }

    /** The images a theme names, as (file name, SHA-256). */
    private fun themeMedia(config: JsonObject): List<Pair<String, String>> {
        if (config.text("kind") != "themePackage" || config.int("schemaVersion") != 1 || config.obj("appearance") == null) {
            throw BridgeRefusal("schema_validation_failed", "Not a ThemePackageV1 the overlay can store")
        }
        val background = config.obj("appearance")?.obj("background")
        val images = listOfNotNull(background) + config.array("tabImages").mapNotNull { it as? JsonObject }
        return images.mapNotNull { image ->
            val name = image.text("assetFile")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val sha = image.text("sha256")
            if (!SAFE_LEAF.matches(name) || sha == null) throw BridgeRefusal("schema_validation_failed", "Theme image is invalid")
            name to sha
        }
    }

    private fun decorations(replacement: JsonObject): Int =
        listOf("stickers", "shields").sumOf { key -> replacement.array(key).count { (it as? JsonPrimitive)?.intOrNull != 0 } } +
            if (replacement.int("charm") != 0) 1 else 0

    private fun storedConfig(folder: File, id: String?): JsonObject {
        if (id == null || !SAFE_ID.matches(id)) throw BridgeRefusal("bad_request", "id is invalid")
        return readObject(File(folder, "$id.json")) ?: throw BridgeRefusal("config_not_found", "Config $id is not stored")
    }

    private fun stored(folder: File): List<JsonObject> =
        folder.listFiles { file -> file.name.endsWith(".json") }.orEmpty().sortedBy { it.name }.mapNotNull(::readObject)

    private fun inventory(): Set<Int> {
        val file = File(root, "inventory.json")
        val slots = readObject(file)?.get("slots") as? JsonArray
            ?: throw BridgeRefusal("inventory_unavailable", "The game's inventory is not open")
        return slots.mapNotNull { (it as? JsonPrimitive)?.intOrNull }.toSet()
    }

    private fun nextRevision(): Long {
        val file = File(state, "revision")
        val next = (file.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: 0L) + 1
        writeAtomically(file, next.toString().encodeToByteArray())
        return next
    }

    private fun writeAtomically(target: File, bytes: ByteArray) {
        target.parentFile.mkdirs()
        val temporary = File(target.parentFile, ".${target.name}.${random.nextInt().toUInt()}.tmp")
        temporary.writeBytes(bytes)
        if (!temporary.renameTo(target)) {
            temporary.delete()
            throw BridgeRefusal("storage_error", "Could not store ${target.name}")
        }
    }

    private fun readObject(file: File): JsonObject? = if (!file.isFile) null else {
        runCatching { Json.parseToJsonElement(file.readText()) as? JsonObject }.getOrNull()
    }

    private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(name: String): Int = (this[name] as? JsonPrimitive)?.intOrNull ?: -1
    private fun JsonObject.bool(name: String): Boolean? = (this[name] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.obj(name: String): JsonObject? = this[name] as? JsonObject
    private fun JsonObject.array(name: String): List<JsonElement> = (this[name] as? JsonArray).orEmpty()

    companion object {
        private val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,95}$")
        private val SAFE_LEAF = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{1,127}$")
        private val SUMMARY_FIELDS = setOf(
            "slotIndex", "itemId", "originalSkinId", "newSkinId", "statTrackValue", "patternSeed", "charm", "quantity",
            "weaponId", "collection", "rarity", "weaponName", "originalSkinName", "skinName", "stickers", "shields",
        )

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
