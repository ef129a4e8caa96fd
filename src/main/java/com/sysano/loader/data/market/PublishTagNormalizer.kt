/*
 * Turns free-form tag text into unique lowercase tags, keeping at most 12 tags of at most 24
 * characters that match `PUBLISH_TAG`. The text is also formatted as `#tag` for display. A single
 * portable package tag is checked with the same pattern.
 */
package com.sysano.loader.data.market

import java.text.Normalizer
import java.util.Locale

val PUBLISH_TAG = Regex("""^[a-z0-9а-яё][a-z0-9а-яё_-]{0,23}$""")

fun normalizePublishTags(value: String): List<String> = normalizePublishTags(listOf(value))

fun normalizePublishTags(values: Iterable<String>): List<String> = values.asSequence()
    .flatMap { source -> TAG_BOUNDARY.split(Normalizer.normalize(source, Normalizer.Form.NFKC).lowercase()).asSequence() }
    .map { candidate ->
        candidate
            .replace(REPEATED_UNDERSCORE, "_")
            .replace(REPEATED_HYPHEN, "-")
            .trim('#', '_', '-')
            .take(MAX_TAG_LENGTH)
            .trimEnd('_', '-')
    }
    .filter { it.matches(PUBLISH_TAG) }
    .distinct()
    .take(MAX_TAG_COUNT)
    .toList()

fun displayPublishTags(value: String): String = normalizePublishTags(value)
    .joinToString(" ") { "#$it" }

/**
 * Unlike the list form, this does not collapse repeats or truncate. Input that does not match
 * gives null.
 */
fun normalizePortablePackageTag(value: String): String? =
    value
        .let { Normalizer.normalize(it, Normalizer.Form.NFKC).trim().trimStart('#').trim().lowercase() }
        .takeIf { it.matches(PUBLISH_TAG) }

private val TAG_BOUNDARY = Regex("""[,\s]+""")
private val REPEATED_UNDERSCORE = "_+".toRegex()
private val REPEATED_HYPHEN = "-+".toRegex()

private const val MAX_TAG_LENGTH = 24
private const val MAX_TAG_COUNT = 12
