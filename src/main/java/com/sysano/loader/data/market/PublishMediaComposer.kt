/*
 * Builds the ordered media list for a theme publication: one cover first, then gallery entries,
 * with at most five items and at most four gallery items. The two slot helpers use the same caps
 * so that the picker can stop choices that `composePublishMedia` would later reject.
 * `validateThemePublishMedia` then checks a schema version 1 package against the composed list. It
 * requires that every image asset id referenced by the background and tab images is present.
 */
package com.sysano.loader.data.market

import com.sysano.loader.data.config.ExportedLocalMedia
import com.sysano.loader.data.network.PublishMediaInput
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private const val MAX_TOTAL_MEDIA = 5
private const val MAX_GALLERY_MEDIA = 4

fun composePublishMedia(
    required: List<ExportedLocalMedia>,
    cover: PublishMediaInput?,
    gallery: List<PublishMediaInput>,
): List<PublishMediaInput> {
    require(required.size <= MAX_TOTAL_MEDIA) {
        "В теме больше пяти изображений. Market поддерживает обложку и до четырёх изображений."
    }
    require(gallery.size <= MAX_GALLERY_MEDIA) {
        "В галерее может быть не больше четырёх изображений"
    }
    require(required.map { it.assetId }.distinct().size == required.size) {
        "В теме повторяется идентификатор изображения"
    }

    val result = ArrayList<PublishMediaInput>(required.size + gallery.size + (if (cover == null) 0 else 1))
    val requiredWithoutCover: List<ExportedLocalMedia>
    // With a custom cover, every required theme image is moved to the gallery. Without one, the
    // first required image becomes the cover and the rest go to the gallery.
    if (cover != null) {
        // User-picked media carries no theme asset id
        result += cover.copy(assetId = null, kind = "cover")
        requiredWithoutCover = required
    } else {
        required.firstOrNull()?.let { activeCover ->
            result += activeCover.asPublishMedia("cover")
        }
        requiredWithoutCover = required.drop(1)
    }
    result += requiredWithoutCover.map { it.asPublishMedia("gallery") }
    result += gallery.map { it.copy(assetId = null, kind = "gallery") }

    // The caps are checked again after placement because a custom cover pushes all required images
    // into the gallery. For example, 3 required images, a custom cover and 2 picked images give 1
    // + 3 + 2 = 6 items and 5 gallery entries, so this fails.
    require(
        result.size <= MAX_TOTAL_MEDIA &&
            result.count { it.kind == "gallery" } <= MAX_GALLERY_MEDIA,
    ) {
        "Для обязательных изображений темы не хватает места. Уберите обложку или часть галереи."
    }
    return result
}

fun remainingPublishGallerySlots(
    requiredCount: Int,
    hasCustomCover: Boolean,
    selectedGalleryCount: Int,
): Int {
    // Example: 3 required images and no custom cover leave 2 theme images in the gallery. With 1
    // picked image, 4 - 2 - 1 = 1 slot remains.
    val requiredGalleryCount = if (hasCustomCover) requiredCount else maxOf(0, requiredCount - 1)
    return (MAX_GALLERY_MEDIA - requiredGalleryCount - selectedGalleryCount).coerceIn(0, MAX_GALLERY_MEDIA)
}

/**
 * A custom cover sends every required image to the gallery, so those images plus the picked ones
 * must fit in four slots.
 */
fun canSelectCustomPublishCover(requiredCount: Int, selectedGalleryCount: Int): Boolean =
    requiredCount + selectedGalleryCount <= MAX_GALLERY_MEDIA

fun validateThemePublishMedia(
    packageRoot: JsonObject,
    media: List<PublishMediaInput>,
) {
    val version = (packageRoot["schemaVersion"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
    // Packages whose version is missing, unreadable or not 1 are accepted without checks.
    if (version != 1) return

    val required = buildList<String> {
        ((packageRoot["background"] as? JsonObject)
            ?.get("assetId") as? JsonPrimitive)
            ?.contentOrNull
            ?.let(::add)
        (packageRoot["tabImages"] as? JsonArray)
            ?.forEach { item ->
                ((item as? JsonObject)
                    ?.get("assetId") as? JsonPrimitive)
                    ?.contentOrNull
                    ?.let(::add)
            }
    }
    // Picked cover and gallery media have their `assetId` cleared during composition, so only
    // theme images count here.
    val supplied = media.mapNotNull { it.assetId }
    require(required.distinct().size == required.size) {
        "В теме повторяется идентификатор изображения"
    }
    require(supplied.distinct().size == supplied.size) {
        "Одно изображение темы добавлено несколько раз"
    }
    val missing = required.firstOrNull { it !in supplied }
    require(missing == null) {
        "В публикации отсутствует изображение темы. Выберите тему из списка SysaNo ещё раз."
    }
}

private fun ExportedLocalMedia.asPublishMedia(kind: String): PublishMediaInput = PublishMediaInput(
    assetId = assetId,
    kind = kind,
    mimeType = mimeType,
    width = width,
    height = height,
    dataBase64 = dataBase64,
)
