package com.sysano.loader.data.market

import com.sysano.loader.data.network.ApiException
import java.util.UUID

/**
 * Produces the prefix plus a dashless UUID of 32 hex digits, 48 characters in all; every call
 * gives a new key.
 */
fun newPublishIdempotencyKey(): String =
    "android-publish-${UUID.randomUUID().toString().replace("-", "")}"
// Raw validator output is never shown to the user: the validation path is mapped
// to a human-readable field name inside a fixed sentence.
private fun localizedPublishValidationMessage(path: String?): String {
    // Order matters: the specific "package.*" prefixes must come before the bare "package" check,
    // which would otherwise match them all.
    val field = when {
        path == null -> "данные публикации"
        path.startsWith("package.replacements") -> "состав конфига"
        path.startsWith("package.game") -> "версию игры или SysaNo"
        path.startsWith("package.author") -> "данные автора"
        path.startsWith("package") -> "файл конфига"
        path.startsWith("listing.title") -> "название"
        path.startsWith("listing.description") -> "описание"
        path.startsWith("listing.tags") -> "теги"
        path.startsWith("listing.compatibility") -> "совместимость"
        path.startsWith("media") -> "обложку или галерею"
        else -> "данные публикации"
    }
    // The prefix stays "VALIDATION_ERROR:" even when the code is VALIDATION_FAILED.
    return "VALIDATION_ERROR: Проверьте $field — это поле не соответствует формату Market"
}

/**
 * Unlisted codes return the same instance unchanged; the original is kept as source in rewritten
 * ones.
 */
fun localizedPublishError(error: ApiException): ApiException = when (error.code) {
    "VALIDATION_ERROR", "VALIDATION_FAILED" -> {
        // Appended only when non-blank, with a leading space, e.g. " requestId=abc".
        val requestId = error.requestId?.takeIf { it.isNotBlank() }?.let { " requestId=$it" }.orEmpty()
        ApiException(
            status = error.status,
            code = error.code,
            message = localizedPublishValidationMessage(error.validationPath) + requestId,
            requestId = error.requestId,
            validationPath = error.validationPath,
            validationMessage = error.validationMessage,
            source = error,
        )
    }
    "DUPLICATE_SOURCE_MISMATCH" -> ApiException(
        status = error.status,
        code = error.code,
        message = "Этот конфиг уже опубликован, но его локальный пакет изменился. Откройте «Мои публикации» и отредактируйте существующую карточку.",
        requestId = error.requestId,
        source = error,
    )
    "LISTING_ALREADY_PUBLISHED_HIDDEN" -> ApiException(
        status = error.status,
        code = error.code,
        message = "Этот конфиг уже публиковался, но его карточка скрыта. Создать дубликат нельзя.",
        requestId = error.requestId,
        source = error,
    )
    else -> error
}
