/*
 * Turns a package's JSON and a raw publish error string into summaries for a publish preview.
 * publishPreviewMeta parses the JSON once, picks skin or theme from the caller's choice or from
 * schemaVersion, and then counts what the package contains. publishErrorPresentation cleans the
 * error text, sorts it by keyword, and splits it into a code, a request id and readable detail.
 * The functions share only the regex constants at the end of the file.
 */
package com.sysano.loader.ui.screens

import com.sysano.loader.data.market.normalizePublishTags
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal fun publishPreviewMeta(
    packageJson: String,
    selectedKind: String? = null,
    selectedReplacementCount: Int? = null,
    selectedHasBackground: Boolean = false,
): PublishPreviewMeta {
    // Malformed JSON or a root that is not an object gives null, so every count falls back to
    // zero.
    val root = runCatching { Json.parseToJsonElement(packageJson).asObject() }.getOrNull()
    val selectedNormalized = selectedKind?.lowercase()
    // An explicit selection overrides schemaVersion; for example, "Theme" becomes THEME even when
    // schemaVersion is 2.
    val kind = when {
        selectedNormalized == "skin" -> PublishPreviewKind.SKIN
        selectedNormalized == "theme" -> PublishPreviewKind.THEME
        else -> when (root?.get("schemaVersion")?.jsonPrimitive?.intOrNull) {
            2 -> PublishPreviewKind.SKIN
            1 -> PublishPreviewKind.THEME
            else -> PublishPreviewKind.UNKNOWN
        }
    }
    if (kind == PublishPreviewKind.THEME) {
        val tabImages = root?.get("tabImages") as? JsonArray
        return PublishPreviewMeta(
            kind = kind,
            hasBackground = selectedHasBackground || root?.get("background") is JsonObject,
            tabImageCount = tabImages?.size ?: 0,
        )
    }
    // Every kind other than THEME, UNKNOWN included, is counted as a skin package.
    val replacements = root?.get("replacements") as? JsonArray
    var stickerCount = 0
    var shieldCount = 0
    var charmCount = 0
    replacements.orEmpty().forEach { element ->
        val replacement = element.asObject() ?: return@forEach
        val target = replacement["target"] as? JsonObject
        // Object-form targets count array entries plus single shield or charm objects, then skip
        // the numeric form below.
        if (target != null) {
            stickerCount += (target["stickers"] as? JsonArray)?.size ?: 0
            shieldCount += (target["shields"] as? JsonArray)?.size ?: 0
            if (target["shield"] is JsonObject) shieldCount += 1
            if (target["charm"] is JsonObject) charmCount += 1
            return@forEach
        }
        // The numeric form counts only ids above zero; for example, stickers [3, 0, "x"] adds 1.
        stickerCount += (replacement["stickers"] as? JsonArray)?.positiveIntegerCount() ?: 0
        shieldCount += (replacement["shields"] as? JsonArray)?.positiveIntegerCount() ?: 0
        if ((replacement["charm"] as? JsonPrimitive)?.longOrNull?.let { it > 0L } == true) {
            charmCount += 1
        }
    }
    // skinCount falls back to selectedReplacementCount only when replacements is missing or is not
    // an array.
    return PublishPreviewMeta(
        kind = kind,
        skinCount = replacements?.size ?: selectedReplacementCount,
        stickerCount = stickerCount,
        shieldCount = shieldCount,
        charmCount = charmCount,
    )
}

internal fun previewTags(value: String): List<String> {
    return normalizePublishTags(value).take(8)
}

internal fun previewAuthorLabel(displayName: String?, username: String?, fallback: String): String {
    // A non-blank username wins and gets an "@" prefix; a blank fallback becomes "SysaNo".
    val cleanUsername = username?.trim()?.takeIf { it.isNotBlank() }
    if (cleanUsername != null) return "@$cleanUsername"
    return displayName?.trim()?.takeIf { it.isNotBlank() } ?: fallback.trim().ifBlank { "SysaNo" }
}

internal fun publishErrorPresentation(raw: String): PublishErrorPresentation {
    // Whitespace is collapsed and the text is capped at 240 characters before any regex runs.
    val sanitized = raw.trim()
        .replace(WHITESPACE, " ")
        .take(MAX_ERROR_LENGTH)
    val normalized = sanitized.lowercase()
    val code = ERROR_CODE.find(sanitized)?.value
    val requestId = REQUEST_ID.find(sanitized)?.groupValues?.getOrNull(1)
    // The first matching keyword wins, so "validation timeout" is classed as VALIDATION.
    val kind = when {
        "validation" in normalized -> PublishErrorKind.VALIDATION
        "rate_limit" in normalized || "too many" in normalized -> PublishErrorKind.RATE_LIMIT
        "session_expired" in normalized || "authorization" in normalized -> PublishErrorKind.SESSION
        "network" in normalized || "internet" in normalized || "timeout" in normalized -> PublishErrorKind.NETWORK
        else -> PublishErrorKind.GENERIC
    }
    // A code found in the text overrides the kind's default; GENERIC with no code gives null.
    val effectiveCode = code ?: when (kind) {
        PublishErrorKind.VALIDATION -> "VALIDATION_FAILED"
        PublishErrorKind.RATE_LIMIT -> "RATE_LIMITED"
        PublishErrorKind.SESSION -> "SESSION_EXPIRED"
        PublishErrorKind.NETWORK -> "NETWORK_UNAVAILABLE"
        PublishErrorKind.GENERIC -> null
    }
    val withoutTechnicalPrefixes = sanitized
        .replace(ERROR_CODE, "")
        .replace(REQUEST_ID, "")
        .replace(REQUEST_VALIDATION, "")
    // Only a non-trivial remainder that isn't a generic English failure message is kept as detail.
    val safeDetail = withoutTechnicalPrefixes
        .takeIf { it.length >= MIN_USEFUL_DETAIL && !it.matches(GENERIC_ENGLISH_ERROR) }
    return PublishErrorPresentation(kind, effectiveCode, safeDetail, requestId)
}

private fun JsonElement.asObject(): JsonObject? = this as? JsonObject

private fun JsonArray.positiveIntegerCount(): Int = count { element ->
    (element as? JsonPrimitive)?.longOrNull?.let { it > 0L } == true
}

private const val MAX_ERROR_LENGTH = 240
private const val MIN_USEFUL_DETAIL = 4

// Whitespace and control characters, collapsed to one space.
private val WHITESPACE = Regex("""[\s\p{Cntrl}]+""")

// An API error code such as RATE_LIMITED or SESSION_EXPIRED: upper case words joined by "_".
private val ERROR_CODE = Regex("""\b[A-Z][A-Z0-9]*(?:_[A-Z0-9]+)+\b""")
/**
 * Case-insensitive, so "Request-ID: ab12cd" captures ab12cd; ids must be 6 to 64 characters long.
 */
private val REQUEST_ID = Regex("""(?i)(?:request[ _-]?id)\s*[:=]\s*([a-z0-9_-]{6,64})""")
private val REQUEST_VALIDATION = Regex("(?i)request validation failed")

private val GENERIC_ENGLISH_ERROR = Regex(
    "(?i)(?:api )?request (?:validation )?failed(?: \\(\\d{3}\\))?",
)
